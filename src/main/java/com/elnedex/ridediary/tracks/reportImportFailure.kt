package com.elnedex.ridediary.tracks

/** Keeps import failures visible while leaving the current library unchanged. */
fun TrackManagementUseCase.reportImportFailure() {
    // Only errorMessage is set, so localTracks keeps its contents from before the import.
    updateState { it.errorMessage = "导入失败，请重试" }
}
