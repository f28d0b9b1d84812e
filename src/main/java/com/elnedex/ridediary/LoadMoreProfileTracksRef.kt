/*
 * Forwards each no-argument invoke to loadMoreProfileTracks on the receiver, cast to
 * RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class LoadMoreProfileTracksRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).loadMoreProfileTracks()
    }
}
