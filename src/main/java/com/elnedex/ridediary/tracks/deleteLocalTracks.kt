package com.elnedex.ridediary.tracks

/** Deletes each selected track from the local store, one after another. */
suspend fun TrackManagementUseCase.deleteLocalTracks(trackIds: Set<String>) {
    // Runs in order; if one delete throws, later ids are skipped and earlier deletes stay.
    trackIds.forEach { id -> localTrackStore.deleteTrack(id) }
}
