/*
 * Shows the route-guide editor as one lazy list and collects a title, province, city, body and
 * linked track ids to submit. RouteGuideEditorScreen seeds saveable form state from the loaded
 * detail and merges candidate tracks from three sources. It passes everything to
 * RouteGuideEditorListBuilder, which lays out the items through routeGuideEditorContent. Track
 * rows toggle ids in the shared selected-ids state, and the save item, the region row and the
 * track actions read those same state objects. The small accessors at the end only read or write
 * them.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideCity
import com.elnedex.ridediary.model.RouteGuideDetail
import com.elnedex.ridediary.model.RouteGuideRegion
import com.elnedex.ridediary.model.RouteGuideTrackRef
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDistance

/**
 * Creates a guide (initialDetail null) or edits the loaded one. onSubmit gets the guide id (null
 * when creating), title, province, city, body and the linked track ids.
 */
@Composable
fun RouteGuideEditorScreen(
    uiState: RideDiaryUiState,
    initialDetail: RouteGuideDetail?,
    onBack: () -> Unit,
    onSubmit: (String?, String, String, String, String, List<String>) -> Unit,
    onSuggestTracks: (String, String, String?) -> Unit,
    onSearchTracks: (String?) -> Unit,
) {
    val guide = initialDetail?.guide
    // rememberSaveable keeps typed values across configuration changes. initialDetail seeds them
    // only on first composition, so a later detail does not overwrite edits.
    val titleState = rememberSaveable { mutableStateOf(guide?.title.orEmpty()) }
    val provinceState = rememberSaveable { mutableStateOf(guide?.province) }
    val cityState = rememberSaveable { mutableStateOf(guide?.city) }
    val bodyState = rememberSaveable { mutableStateOf(guide?.body.orEmpty()) }
    // The tracks the server still resolves for the guide, so a linked track that is no longer
    // public is dropped rather than sent back.
    val selectedTrackIdsState = rememberSaveable { mutableStateOf(initialDetail?.tracks.orEmpty().map { it.id }) }
    val searchQueryState = rememberSaveable { mutableStateOf("") }
    // The menu flags use plain remember, so they come back closed after recreation.
    val provinceMenuExpandedState = remember { mutableStateOf(false) }
    val cityMenuExpandedState = remember { mutableStateOf(false) }

    val regions = uiState.routeGuideRegions
    // Cities come from the region whose province matches the chosen one; with no province, or no
    // match, the list is empty.
    val cities = regions.find { it.province == provinceState.value }?.cities.orEmpty()
    // Linked tracks first, then the server's suggestions and the keyword results; a track found
    // twice is listed once.
    val tracks = (
        initialDetail?.tracks.orEmpty() +
            uiState.routeGuideSuggestions +
            uiState.routeGuideTrackSearchResults.map {
                // Search results are cut down to the track-ref fields. distinctBy keeps the first
                // occurrence of each id, so a linked track keeps its linked entry. For example,
                // ids [a, b] + [b, c] + [c] give [a, b, c].
                RouteGuideTrackRef(it.id, it.title, it.description, it.tags, it.totalDistanceMeters)
            }
        ).distinctBy { it.id }

    // Padding comes after the background, so the 12dp margin sits inside the coloured area.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
        content = RouteGuideEditorListBuilder(
            tracks, regions, cities, uiState, guide != null, onBack, onSubmit, guide,
            titleState, provinceState, cityState, bodyState, selectedTrackIdsState,
            provinceMenuExpandedState, cityMenuExpandedState, searchQueryState,
            onSearchTracks, onSuggestTracks,
        ),
    )
}

/**
 * Lays out the editor in a fixed order: the header with save, an error line while one is set, the
 * title, region, body and track-tool items, the count label, then one row per candidate track.
 */
internal fun routeGuideEditorContent(
    tracks: List<RouteGuideTrackRef>,
    regions: List<RouteGuideRegion>,
    cities: List<RouteGuideCity>,
    uiState: RideDiaryUiState,
    isEdit: Boolean,
    onBack: () -> Unit,
    onSave: (String?, String, String, String, String, List<String>) -> Unit,
    initialGuide: RouteGuide?,
    titleState: MutableState<String>,
    provinceState: MutableState<String?>,
    cityState: MutableState<String?>,
    bodyState: MutableState<String>,
    selectedTrackIdsState: MutableState<List<String>>,
    provinceMenuExpandedState: MutableState<Boolean>,
    cityMenuExpandedState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    onSearchTracks: (String?) -> Unit,
    onSuggestTracks: (String, String, String?) -> Unit,
    scope: LazyListScope,
) = with(scope) {
    item {
        RouteGuideEditorScreenItem(
            isEdit, onBack, uiState, onSave, initialGuide,
            titleState, provinceState, cityState, bodyState, selectedTrackIdsState,
        )
    }
    // The error item is skipped entirely when there is no message, leaving no blank slot in the
    // list.
    if (uiState.routeGuideErrorMessage != null) {
        item { RouteGuideErrorText(uiState) }
    }
    item { TitleField(titleState) }
    item { RegionRow(provinceMenuExpandedState, provinceState, cityState, regions, cityMenuExpandedState, cities) }
    item { RouteGuideBodyItem(bodyState) }
    item { RouteGuideTrackActions(cityState, titleState, bodyState, searchQueryState, onSearchTracks, onSuggestTracks) }
    item { RouteGuideTrackCountLabel(isEdit, selectedTrackIdsState) }
    // Rows are keyed by track id, so the ids must be unique; the screen's distinctBy ensures this,
    // and duplicate keys would make LazyColumn throw.
    items(tracks, key = { it.id }) { track ->
        val selected = track.id in selectedTrackIdsState.value
        RouteGuideEditorTrackRow(track, selected) {
            // The list is replaced rather than mutated so that the MutableState sees a new value.
            // Unlinking b from [a, b] gives [a]; linking c gives [a, b, c], appended at the end.
            selectedTrackIdsState.value =
                if (selected) selectedTrackIdsState.value - track.id else selectedTrackIdsState.value + track.id
        }
    }
}

/** A candidate track; a tap links it, or unlinks it when already linked (the "×"). */
@Composable
private fun RouteGuideEditorTrackRow(track: RouteGuideTrackRef, selected: Boolean, onToggle: () -> Unit) {
    // The whole row is the tap target, padded inside its rounded surface.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurface, RoundedCornerShape(10.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title the remaining width, so a long title ellipsizes instead of
        // pushing the action label off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = appTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = formatDistance(track.totalDistanceMeters),
                color = appTextSecondary,
                fontSize = 11.sp,
            )
        }
        Text(
            text = if (selected) "×" else "关联",
            color = if (selected) appAccentRed else appAccentCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// State accessors of the editor pieces (RouteGuideBodyItem, RouteGuideTrackActions, RouteGuideTrackCountLabel).

internal fun bodyOf(body: MutableState<String>): String = body.value

/**
 * The setters only assign; readers such as bodyOf see the new text from then on.
 */
internal fun setBody(body: MutableState<String>, value: String) {
    body.value = value
}

internal fun titleOf(title: MutableState<String>): String = title.value

internal fun cityOf(city: MutableState<String?>): String? = city.value

internal fun searchQueryOf(searchQuery: MutableState<String>): String = searchQuery.value

internal fun setSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

internal fun selectedTrackIdsOf(selectedTrackIds: MutableState<List<String>>): List<String> = selectedTrackIds.value
