package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and JVM signature describe refreshProfileTracks to Kotlin reflection; arity 1 matches
 * its String parameter.
 */
internal class RefreshProfileTracksRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "refreshProfileTracks", "refreshProfileTracks(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).refreshProfileTracks(p1)
    }
}
