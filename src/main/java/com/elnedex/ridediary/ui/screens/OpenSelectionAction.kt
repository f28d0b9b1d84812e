package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import com.elnedex.ridediary.model.LocalRideTrack

/**
 * Every track's action writes the same two shared states, so selection spans all tracks.
 */
class OpenSelectionAction(
    private val track: LocalRideTrack,
    private val isSelectingTracks: MutableState<Boolean>,
    private val selectedTrackIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        openSelection(isSelectingTracks, selectedTrackIds, track.id)
    }
}

// Enters selection mode with this track added; a long-press on a track already selected is a
// no-op for the set.
internal fun openSelection(
    isSelectingTracks: MutableState<Boolean>,
    selectedTrackIds: MutableState<Set<String>>,
    id: String
) {
    isSelectingTracks.value = true
    selectedTrackIds.value = selectedTrackIds.value + id
}
