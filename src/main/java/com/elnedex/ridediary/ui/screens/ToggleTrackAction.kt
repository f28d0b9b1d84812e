/*
 * Binds a track to a toggle of its id in the shared selected-id set, exposed as a no-argument
 * function.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import com.elnedex.ridediary.model.LocalRideTrack

class ToggleTrackAction(
    private val track: LocalRideTrack,
    private val selectedTrackIds: MutableState<Set<String>>,
    private val isSelectingTracks: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        toggleTrackSelection(selectedTrackIds, isSelectingTracks, track.id)
    }
}

// Adds or removes this track; leaves selection mode once the last selected track is deselected.
internal fun toggleTrackSelection(
    selectedTrackIds: MutableState<Set<String>>,
    isSelectingTracks: MutableState<Boolean>,
    id: String
) {
    // A new set replaces the old one rather than being mutated, so the state sees a new value; for
    // example, toggling b in {a, b} gives {a}.
    selectedTrackIds.value = if (id in selectedTrackIds.value) {
        selectedTrackIds.value - id
    } else {
        selectedTrackIds.value + id
    }
    // This runs after the write, so toggling a in {a} leaves an empty set and ends selection mode;
    // adding an id never sets selection mode to true.
    if (selectedTrackIds.value.isEmpty()) {
        isSelectingTracks.value = false
    }
}
