package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectTagRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "selectTag", "selectTag(Ljava/lang/String;)V", 0),
    (String?) -> Unit {
    /**
     * Null is forwarded unchanged, since both this callback and selectTag accept a nullable
     * String.
     */
    override fun invoke(p1: String?) {
        (receiver as RideDiaryViewModel).selectTag(p1)
    }
}
