package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshCreditRankRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "refreshCreditRank", "refreshCreditRank(Ljava/lang/String;)V", 0),
    (String?) -> Unit {
    /**
     * Null is forwarded as is; the receiver must be a RideDiaryViewModel or the cast throws.
     */
    override fun invoke(p1: String?) {
        (receiver as RideDiaryViewModel).refreshCreditRank(p1)
    }
}
