package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and JVM signature describe clearRouteSearch to Kotlin reflection; arity is zero.
 */
internal class ClearRouteSearchRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "clearRouteSearch", "clearRouteSearch()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).clearRouteSearch()
    }
}
