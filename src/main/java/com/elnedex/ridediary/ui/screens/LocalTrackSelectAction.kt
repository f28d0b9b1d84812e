/*
 * Binds one track to a selection callback, passing that track whenever the no-argument function is
 * invoked.
 */
package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.model.LocalRideTrack

class LocalTrackSelectAction(
    private val onLocalTrackSelected: (LocalRideTrack) -> Unit,
    private val track: LocalRideTrack
) : () -> Unit {
    override fun invoke() {
        onLocalTrackSelected(track)
    }
}
