/*
 * Shows the app's bottom bar only while no map fills the screen, and turns a tapped tab name into
 * an update of the shared selected-tab state.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.AppBottomBar
import com.elnedex.ridediary.ui.AppTab

internal class MainActivityBottomBarSlot(
    private val fullScreenMapTrack: List<TrackPoint>?,
    private val isLandscape: Boolean,
    private val selectedTab: AppTab,
    private val selectedTabName: MutableState<String>,
    private val showsAllTracksMap: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // A full-screen single-track map and the all-tracks map each hide the bar on their own.
        if (fullScreenMapTrack == null && !showsAllTracksMap.value) {
            AppBottomBar(isLandscape = isLandscape, selectedTab = selectedTab) { name ->
                if (name != selectedTabName.value) {
                    // Tapping the tab that is already selected writes nothing.
                    selectedTabName.value = name
                }
            }
        }
    }
}
