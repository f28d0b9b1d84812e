/*
 * Passes its single string argument unchanged to openTrack on the receiver, cast to
 * RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class OpenTrackRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).openTrack(p1)
    }
}
