package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchTracksRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "searchTracks", "searchTracks(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Arity 1; the query string is passed to searchTracks exactly as received.
     */
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).searchTracks(p1)
    }
}
