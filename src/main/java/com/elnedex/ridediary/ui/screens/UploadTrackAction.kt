/*
 * Binds one track to an upload callback, passing only its id when invoked.
 */
package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.model.LocalRideTrack

class UploadTrackAction(
    private val onUploadTrack: (String) -> Unit,
    private val track: LocalRideTrack
) : () -> Unit {
    override fun invoke() {
        onUploadTrack(track.id)
    }
}
