package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0: exposed as a no-argument callback bound to the given view model.
 */
internal class LoadMoreProfileTracksRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "loadMoreProfileTracks", "loadMoreProfileTracks()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).loadMoreProfileTracks()
    }
}
