package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenTrackRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "openTrack", "openTrack(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * The track identifier string is forwarded unchanged; this callback does not accept null.
     */
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).openTrack(p1)
    }
}
