/*
 * Tears down location tracking when its Compose effect is disposed: pending handler work is
 * dropped and every listener in the list is unregistered from the location manager.
 */
package com.elnedex.ridediary.ui.screens

import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LocationListenersDisposable(
    private val handler: Handler,
    private val listeners: List<LocationListener>,
    private val scope: DisposableEffectScope,
    private val locationManager: LocationManager
) : DisposableEffectResult {
    override fun dispose() {
        // A null token removes all pending callbacks and messages, so no delayed location work
        // posted earlier runs after disposal.
        handler.removeCallbacksAndMessages(null)
        listeners.forEach { listener ->
            try { locationManager.removeUpdates(listener) } catch (_: Throwable) {}
        }
    }
}
