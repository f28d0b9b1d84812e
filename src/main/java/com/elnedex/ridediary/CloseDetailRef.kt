package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A no-argument reference bound to the view model passed at construction.
 */
internal class CloseDetailRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "closeDetail", "closeDetail()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).closeDetail()
    }
}
