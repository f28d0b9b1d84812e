package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import com.elnedex.ridediary.model.LocalRideTrack

class ToggleTrackAction(
    private val track: LocalRideTrack,
    private val selectedTrackIds: MutableState<Set<String>>,
    private val isSelectingTracks: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments go selected ids first, the reverse of the call in OpenSelectionAction.
        toggleTrackSelection(selectedTrackIds, isSelectingTracks, track.id)
    }
}
