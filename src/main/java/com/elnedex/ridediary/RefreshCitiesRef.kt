package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * An arity 0 bound reference; it calls refreshCities on the captured view model.
 */
internal class RefreshCitiesRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "refreshCities", "refreshCities()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshCities()
    }
}
