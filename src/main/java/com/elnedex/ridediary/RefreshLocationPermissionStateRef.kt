package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A no-argument callback; the view model instance is fixed when the reference is constructed.
 */
internal class RefreshLocationPermissionStateRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "refreshLocationPermissionState", "refreshLocationPermissionState()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshLocationPermissionState()
    }
}
