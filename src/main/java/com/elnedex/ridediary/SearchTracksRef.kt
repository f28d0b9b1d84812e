/*
 * Passes its string argument unchanged to searchTracks on the receiver, cast to
 * RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SearchTracksRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).searchTracks(p1)
    }
}
