/*
 * Exposes refreshLocationPermissionState as a no-argument function, and the receiver is cast to
 * RideDiaryViewModel on each call.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RefreshLocationPermissionStateRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshLocationPermissionState()
    }
}
