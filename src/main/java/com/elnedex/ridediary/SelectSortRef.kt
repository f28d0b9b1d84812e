package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectSortRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "selectSort", "selectSort(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * The receiver captured at construction is cast back to RideDiaryViewModel on every call.
     */
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).selectSort(p1)
    }
}
