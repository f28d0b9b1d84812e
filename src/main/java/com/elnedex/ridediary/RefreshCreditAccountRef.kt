package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshCreditAccountRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "refreshCreditAccount", "refreshCreditAccount()V", 0),
    () -> Unit {
    /**
     * The receiver must be a RideDiaryViewModel; any other object makes the cast throw
     * ClassCastException.
     */
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshCreditAccount()
    }
}
