package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * invoke passes no argument, so refreshTracks' default value applies.
 */
internal class RefreshTracksRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshTracks()
    }
}
