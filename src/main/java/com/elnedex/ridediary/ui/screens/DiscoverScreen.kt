/*
 * Builds the discover tab from RideDiaryUiState, keeping only three pieces of local state in
 * rememberSaveable: tag visibility, distance range and city query. On first show it asks for the
 * location and a refresh, and it forwards each new location. The filter parsed from
 * uiState.discoverFilter picks the branch. Credit rank ends the list after its rank item. The city
 * filter with no city chosen ends after the city list. Every other path goes on to the error line,
 * the empty state, the routes and the load-more button.
 */
package com.elnedex.ridediary.ui.screens

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.nearbyDistanceMeters

/**
 * The discover tab: filter, distance, sort and tag rows, then the public routes of the chosen
 * filter (or the city list, or the credit rank), with paging at the end.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DiscoverScreen(
    uiState: RideDiaryUiState,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onRefreshCreditRank: (String?) -> Unit,
    onRefreshLocation: () -> Unit,
    onFilterSelected: (String) -> Unit,
    onSortSelected: (String) -> Unit,
    onTagSelected: (String?) -> Unit,
    onOpenRouteSearch: () -> Unit,
    onOpenTrack: (String, Double?) -> Unit,
    onOpenUploaderProfile: (String) -> Unit,
    onLoadMore: () -> Unit,
    onLocationUpdated: (Location) -> Unit,
    onDistanceRangeSelected: (Int?) -> Unit,
    onCitySelected: (String?) -> Unit,
    onRefreshCities: () -> Unit,
    onOpenRouteGuides: () -> Unit,
) {
    // An unknown or missing filter name falls back to DISCOVERY instead of failing; for example,
    // "FOO" gives DISCOVERY.
    val filter = DiscoverFilter.entries.firstOrNull { it.name == uiState.discoverFilter } ?: DiscoverFilter.DISCOVERY
    // The sort chip follows the sort key held in the state; keys are the ones the chips send.
    val discoverySort = remember(uiState.selectedSort) {
        // Only "hot" and "nearest" are mapped; any other key, such as "latest", gives LATEST. The
        // mapping is recomputed only when selectedSort changes.
        when (uiState.selectedSort) {
            "hot" -> DiscoverySort.RECOMMENDED
            "nearest" -> DiscoverySort.NEAREST
            else -> DiscoverySort.LATEST
        }
    }
    // Tags start hidden, and the toggle survives configuration changes and process recreation.
    val showsTags = rememberSaveable { mutableStateOf(false) }
    // 50 km is the range the discovery requests start with.
    val distanceRange = rememberSaveable { mutableStateOf(DiscoveryDistanceFilter.WITHIN_50KM) }
    // The filters item and the city field below both write this one query, so their text stays in
    // step.
    val citySearchQuery = rememberSaveable { mutableStateOf("") }

    // The feed loads on first show; the rider's location is asked for and handed on when known.
    LaunchedEffect(Unit) {
        // A Unit key runs this effect once each time the screen enters composition, not on
        // recomposition. The location request is issued before the feed refresh.
        onRefreshLocation()
        onRefresh()
    }
    // Reruns whenever currentLocation changes to a new value; a null location is skipped by let,
    // so nothing is forwarded.
    LaunchedEffect(uiState.currentLocation) {
        uiState.currentLocation?.let(onLocationUpdated)
    }

    // The favourites/downloads filter shows only routes the rider saved or downloaded.
    val tracks = remember(uiState.tracks, uiState.localTracks, filter) {
        // The downloaded filter keeps a route that is favourited, downloaded, or whose id matches
        // a local track. For example, with local ids {a}, route a stays even if it is neither
        // favourited nor downloaded.
        if (filter == DiscoverFilter.DOWNLOADED) {
            val localIds = uiState.localTracks.map { it.id }.toSet()
            uiState.tracks.filter { it.isFavorited || it.isDownloaded || it.id in localIds }
        } else {
            uiState.tracks
        }
    }
    // Distances are computed for every published route, not just the filtered list; routes where
    // nearbyDistanceMeters returns null get no entry. The map is recomputed when the routes, the
    // location or the loaded route details change, but not when the filter changes.
    val distanceMap = remember(uiState.tracks, uiState.currentLocation, uiState.trackDetailsById) {
        uiState.tracks.mapNotNull { track ->
            nearbyDistanceMeters(uiState.currentLocation, track, uiState.trackDetailsById[track.id]?.points)?.let { track.id to it }
        }.toMap()
    }
    // Only the city filter passes the rider's location on to the route rows; every other filter
    // passes null.
    val nearbyLocation = if (filter == DiscoverFilter.CITY_FILTER) uiState.currentLocation else null

    // listState comes from the caller, so the scroll position outlives this composable.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("发现路线", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                // One tap switches to the credit rank filter and then requests the rank with a
                // null argument, in that order.
                TextButton(onClick = {
                    onFilterSelected(DiscoverFilter.CREDIT_RANK.name)
                    onRefreshCreditRank(null)
                }) { Text(DiscoverFilter.CREDIT_RANK.title) }
                TextButton(onClick = onOpenRouteSearch) { Text("搜索") }
            }
        }
        item {
            DiscoverFiltersItem(
                filter = filter,
                onDiscoverFilterSelected = onFilterSelected,
                onRouteGuidesSelected = onOpenRouteGuides,
                // The sort chip and the tag follow the state, so the held copies need no update.
                discoverySort = discoverySort,
                onDiscoverySortSelected = {},
                onSortSelected = onSortSelected,
                showsTags = showsTags.value,
                onShowsTagsChanged = { showsTags.value = it },
                distanceRange = distanceRange.value,
                onDistanceRangeChanged = { distanceRange.value = it },
                onDistanceRangeSelected = onDistanceRangeSelected,
                selectedTag = uiState.selectedTag,
                onSelectedTagChanged = {},
                onTagSelected = onTagSelected,
                citySearchQuery = citySearchQuery.value,
                onCitySearchQueryChanged = { citySearchQuery.value = it },
                onRefreshCities = onRefreshCities,
                onRefreshCreditRank = onRefreshCreditRank,
                onRefreshLocation = onRefreshLocation
            )
        }
        // Tag groups appear only in the DISCOVERY filter and only after the rider turns tags on.
        if (filter == DiscoverFilter.DISCOVERY && showsTags.value) {
            items(uiState.trackTagGroups) { group ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(group.title, color = appTextSecondary, fontSize = 12.sp)
                    group.tags.forEach { tag ->
                        val selected = uiState.selectedTag == tag
                        // Tapping the selected tag sends null to clear it; tapping any other tag
                        // selects it. background comes before padding, so both the shading and the
                        // clickable area cover the padded chip.
                        Text(
                            tag,
                            color = if (selected) appAccentCyan else appTextPrimary,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .background(appSurface, RoundedCornerShape(999.dp))
                                .clickable { onTagSelected(if (selected) null else tag) }
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
            }
        }
        if (filter == DiscoverFilter.CREDIT_RANK) {
            // In this mode the rank item is the only content; return@LazyColumn stops the builder,
            // so no error, empty state, routes or load-more button are added.
            item { DiscoverCreditRankItem(uiState, onRefreshCreditRank, onOpenUploaderProfile) }
            return@LazyColumn
        }
        if (filter == DiscoverFilter.CITY_FILTER) {
            item {
                OutlinedTextField(
                    value = citySearchQuery.value,
                    onValueChange = { citySearchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("搜索城市") }
                )
            }
            // Until a city is picked, the list of cities with routes is shown instead of routes.
            if (uiState.selectedCity == null) {
                val query = citySearchQuery.value.trim()
                // The trimmed query matches any city or province containing it, case-sensitively;
                // for example, " ab " matches "cab". An empty query lists every city.
                items(uiState.availableCities.filter { query.isEmpty() || it.city.contains(query) || it.province.contains(query) }) { city ->
                    Text(
                        "${city.province}·${city.city}（${city.trackCount}条）",
                        color = appTextPrimary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appSurface, RoundedCornerShape(10.dp))
                            .clickable { onCitySelected(city.city) }
                            .padding(12.dp)
                    )
                }
                // Until a city is chosen, the list ends here, with no routes and no paging.
                return@LazyColumn
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(uiState.selectedCity, color = appAccentCyan, fontWeight = FontWeight.Bold)
                    // Sending null clears the city, so the next composition shows the city list
                    // again.
                    TextButton(onClick = { onCitySelected(null) }) { Text("换城市") }
                }
            }
        }
        // An error shows above the routes and does not stop the rest of the list from being built.
        uiState.errorMessage?.let { message ->
            item { Text(message, color = appAccentWarning, fontSize = 12.sp) }
        }
        // The empty message waits until loading ends, so a request still in flight does not show
        // it.
        if (tracks.isEmpty() && !uiState.isLoading) {
            item { DiscoverEmptyStateItem(filter) }
        }
        // Row content is built from the filtered routes. The two lambdas map a tapped route to its
        // id with its distance, and a tapped uploader to the route's ownerUserId.
        val trackItemContent = TrackItemContent(
            tracks,
            uiState,
            filter,
            distanceMap,
            nearbyLocation,
            { track, distance -> onOpenTrack(track.id, distance) },
            { track -> onOpenUploaderProfile(track.ownerUserId) },
        )
        // Keys are taken from each route's id, so ids must be unique within the filtered list.
        items(
            count = tracks.size,
            key = DiscoverItemsKey({ (it as PublishedTrack).id }, tracks),
            contentType = DiscoverItemsContentType(DiscoverItemsNullKey, tracks),
        ) { index -> trackItemContent(this, index) }
        // The button appears only when more pages exist and at least one route is shown. It is
        // disabled while a page loads, so onLoadMore cannot fire twice for one page.
        if (uiState.hasMore && tracks.isNotEmpty()) {
            item {
                Button(
                    onClick = onLoadMore,
                    enabled = !uiState.isLoadingMore,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (uiState.isLoadingMore) "加载中…" else "加载更多") }
            }
        }
    }
}
