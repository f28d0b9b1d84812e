/*
 * Bundles every input of the route guide editor list into one object that a LazyColumn can call as
 * its content block. These inputs are the data lists, the callbacks and the MutableState holders
 * for form fields, menus and search. Invoking it passes all of them to routeGuideEditorContent, in
 * constructor order, together with the list scope.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideCity
import com.elnedex.ridediary.model.RouteGuideRegion
import com.elnedex.ridediary.model.RouteGuideTrackRef
import com.elnedex.ridediary.ui.RideDiaryUiState

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance stand wherever a LazyListScope.()
 * -> Unit content lambda is expected. It holds the caller's MutableState objects, not their
 * values, so reads and writes go to the same state.
 */
class RouteGuideEditorListBuilder(
    private val tracks: List<RouteGuideTrackRef>,
    private val regions: List<RouteGuideRegion>,
    private val cities: List<RouteGuideCity>,
    private val uiState: RideDiaryUiState,
    private val isEdit: Boolean,
    private val onBack: () -> Unit,
    private val onSave: (String?, String, String, String, String, List<String>) -> Unit,
    private val initialGuide: RouteGuide?,
    private val titleState: MutableState<String>,
    private val provinceState: MutableState<String?>,
    private val cityState: MutableState<String?>,
    private val bodyState: MutableState<String>,
    private val selectedTrackIdsState: MutableState<List<String>>,
    private val provinceMenuExpandedState: MutableState<Boolean>,
    private val cityMenuExpandedState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>,
    private val onSearchTracks: (String?) -> Unit,
    private val onSuggestTracks: (String, String, String?) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(`$this$LazyColumn`: LazyListScope) {
        // The received scope is appended as the final argument after all captured values.
        routeGuideEditorContent(tracks, regions, cities, uiState, isEdit, onBack, onSave, initialGuide, titleState, provinceState, cityState, bodyState, selectedTrackIdsState, provinceMenuExpandedState, cityMenuExpandedState, searchQueryState, onSearchTracks, onSuggestTracks, `$this$LazyColumn`)
    }
}
