/*
 * Calls loadMoreTracks on the receiver, and a receiver that is not a RideDiaryViewModel throws
 * ClassCastException at invoke.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class LoadMoreTracksRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).loadMoreTracks()
    }
}
