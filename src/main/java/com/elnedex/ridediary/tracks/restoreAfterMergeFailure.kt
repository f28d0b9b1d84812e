package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Restores the original records and reports the error when a merge fails. */
fun TrackManagementUseCase.restoreAfterMergeFailure(all: List<LocalRideTrack>) {
    // Here all is the list from before the merge, and the recording track is cleared anyway.
    updateState {
        it.localTracks = all
        it.currentRecordingTrack = null
        it.errorMessage = "路线合并失败，已恢复原记录"
    }
}
