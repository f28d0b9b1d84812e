package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Saves the published track's record in the local store. */
suspend fun TrackManagementUseCase.publishTrackOnly(published: LocalRideTrack) {
    // Only the track is passed here, and no points or annotations are given to the store.
    localTrackStore.updateTrackOnly(published)
}
