package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String parameter; the receiver is fixed when the reference is
 * created.
 */
internal class SelectDiscoverFilterRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "selectDiscoverFilter", "selectDiscoverFilter(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).selectDiscoverFilter(p1)
    }
}
