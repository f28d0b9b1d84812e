package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound no-argument reference; each call forwards to loadMoreTracks on the captured view model.
 */
internal class LoadMoreTracksRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "loadMoreTracks", "loadMoreTracks()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).loadMoreTracks()
    }
}
