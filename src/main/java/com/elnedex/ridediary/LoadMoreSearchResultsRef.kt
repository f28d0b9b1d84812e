package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadMoreSearchResultsRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "loadMoreSearchResults", "loadMoreSearchResults()V", 0),
    () -> Unit {
    /**
     * Casts the captured receiver on every call; a receiver that is not a RideDiaryViewModel
     * throws ClassCastException.
     */
    override fun invoke() {
        (receiver as RideDiaryViewModel).loadMoreSearchResults()
    }
}
