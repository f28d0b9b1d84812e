package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A nullable Int is boxed, so the JVM signature names java.lang.Integer rather than primitive int.
 */
internal class UpdateDistanceRangeRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "updateDistanceRange", "updateDistanceRange(Ljava/lang/Integer;)V", 0),
    (Int?) -> Unit {
    override fun invoke(p1: Int?) {
        (receiver as RideDiaryViewModel).updateDistanceRange(p1)
    }
}
