package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectCityRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "selectCity", "selectCity(Ljava/lang/String;)V", 0),
    (String?) -> Unit {
    /**
     * Null is forwarded as is, since selectCity accepts a nullable String.
     */
    override fun invoke(p1: String?) {
        (receiver as RideDiaryViewModel).selectCity(p1)
    }
}
