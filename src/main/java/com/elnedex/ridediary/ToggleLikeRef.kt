package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleLikeRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "toggleLike", "toggleLike()V", 0),
    () -> Unit {
    /**
     * Each call toggles once; two calls forward two separate toggleLike invocations.
     */
    override fun invoke() {
        (receiver as RideDiaryViewModel).toggleLike()
    }
}
