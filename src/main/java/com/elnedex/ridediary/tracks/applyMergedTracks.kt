package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Applies merge results and clears the current recording track. */
fun TrackManagementUseCase.applyMergedTracks(updated: List<LocalRideTrack>) {
    // The new list and the cleared recording track are set in one updateState block.
    updateState {
        it.localTracks = updated
        it.currentRecordingTrack = null
    }
}
