/*
 * Shows a search box over a list of public routes: until the caller supplies searchResults, the
 * list holds the tracks already loaded, and after that it holds those results. The typed keyword
 * is local saveable state. The search itself, paging and both loading flags come from the caller,
 * which sets isSearching around onSearch and grows searchResults after onLoadMore. Each row is a
 * TrackCard whose distance and sketch points are worked out here from trackDetailsById, falling
 * back to the track's preview points.
 */
package com.elnedex.ridediary.ui.screens

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.nearbyDistanceMeters

/**
 * Keyword search over the public routes. Before a search runs (results null) the routes already
 * loaded in discover are listed.
 */
@Composable
fun RouteSearchScreen(
    tracks: List<PublishedTrack>,
    trackDetailsById: Map<String, PublicTrackDetail>,
    currentGuestUserId: String?,
    localTrackIds: Set<String>,
    currentLocation: Location?,
    searchResults: List<PublishedTrack>?,
    isSearching: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onBack: () -> Unit,
    onOpenTrack: (String, Double?) -> Unit,
    onOpenUploaderProfile: (String) -> Unit,
    onSearch: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    // rememberSaveable keeps the typed keyword across recreation. The field caps it at 100
    // characters, so pasting 150 characters keeps the first 100.
    val keyword = rememberSaveable { mutableStateOf("") }
    // A non-null searchResults always wins, even when empty, so a search with no hits shows an
    // empty list instead of falling back to the loaded routes.
    val shown = searchResults ?: tracks

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("← 返回") }
                Text("搜索路线", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        item {
            // The field keeps any surrounding spaces, but the button sends the trimmed keyword, so
            // "  西湖 " is sent as "西湖". The button also stays disabled while isSearching is true.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = keyword.value,
                    onValueChange = { keyword.value = it.take(100) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("路线名称 / 城市 / 标签") }
                )
                // A blank keyword is not sent.
                Button(
                    onClick = { onSearch(keyword.value.trim()) },
                    enabled = keyword.value.isNotBlank() && !isSearching
                ) { Text(if (isSearching) "搜索中…" else "搜索") }
            }
        }
        // The no-result text needs a finished search. Null results mean no search has run, and
        // while isSearching is true an empty list may still be waiting for data.
        if (searchResults != null && searchResults.isEmpty() && !isSearching) {
            item { Text("没有找到相关路线", color = appTextSecondary, fontSize = 13.sp) }
        }
        // Track ids must be distinct within shown, because LazyColumn requires unique item keys.
        items(shown, key = { it.id }) { track ->
            val points = trackDetailsById[track.id]?.points
            // The same distance goes to the card and to onOpenTrack, so the opened route can reuse
            // the figure the list showed. It is null when there is no location fix.
            val distance = nearbyDistanceMeters(currentLocation, track, points)
            // Without loaded detail points, the preview points become TrackPoints that feed only
            // the sketch. Their ids are built from the route id and index, they carry the route's
            // start time, and they have no altitude or speed.
            TrackCard(
                track = track,
                currentGuestUserId = currentGuestUserId,
                distanceMeters = distance,
                points = points ?: track.previewPoints.mapIndexed { index, point ->
                    TrackPoint("preview-${track.id}-$index", track.startedAt, point.latitude, point.longitude, null, null, index)
                },
                onTrackSelected = { onOpenTrack(track.id, distance) },
                onOwnerSelected = { onOpenUploaderProfile(track.ownerUserId) },
                isLocallyDownloaded = track.id in localTrackIds
            )
        }
        // Paging applies to search results only.
        if (searchResults != null && searchResults.isNotEmpty() && hasMore) {
            // The button is disabled while isLoadingMore is true, so repeated taps cannot call
            // onLoadMore again until the caller clears that flag.
            item {
                Button(
                    onClick = onLoadMore,
                    enabled = !isLoadingMore,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (isLoadingMore) "加载中…" else "加载更多") }
            }
        }
    }
}
