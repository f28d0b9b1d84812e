/*
 * Forwards each no-argument invoke to loadMoreSearchResults on the receiver, cast to
 * RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class LoadMoreSearchResultsRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).loadMoreSearchResults()
    }
}
