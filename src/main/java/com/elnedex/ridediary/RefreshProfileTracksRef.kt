package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * A one-argument callback; the owner id is forwarded to refreshProfileTracks.
 */
internal class RefreshProfileTracksRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).refreshProfileTracks(p1)
    }
}
