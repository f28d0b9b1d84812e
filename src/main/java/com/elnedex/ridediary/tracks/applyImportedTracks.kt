package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Shows the track list that results from an import. */
fun TrackManagementUseCase.applyImportedTracks(updated: List<LocalRideTrack>) {
    // Only localTracks is assigned, and the whole list is replaced rather than merged.
    updateState { it.localTracks = updated }
}
