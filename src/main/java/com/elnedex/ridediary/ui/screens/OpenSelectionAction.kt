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
