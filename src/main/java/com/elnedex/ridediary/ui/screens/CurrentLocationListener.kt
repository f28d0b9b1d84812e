/*
 * Listens to one location provider and waits for its first fix whose accuracy lies between 0.001
 * and 500 metres. That fix unregisters every listener in the shared list, drops all pending
 * handler work and is stored in the Compose state. Once the shared flag is set, any later fix is
 * ignored.
 */
package com.elnedex.ridediary.ui.screens

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class CurrentLocationListener(
    private val timeoutFired: Ref.BooleanRef,
    private val listeners: MutableList<LocationListener>,
    private val handler: Handler,
    private val locationManager: LocationManager,
    private val currentLocationState: MutableState<Location?>,
    private val watchedProvider: String
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        if (timeoutFired.element) return
        // Only accept fixes with a plausible accuracy; the first one stops all providers.
        if (loc.accuracy in 0.001f..500f) {
            // A fix reporting no accuracy (0) falls below the range and is skipped. Removal is
            // done per listener so that one failure does not stop the rest.
            listeners.forEach { listener ->
                runCatching { locationManager.removeUpdates(listener) }
            }
            listeners.clear()
            // A null token clears every pending callback and message posted to this handler.
            handler.removeCallbacksAndMessages(null)
            setCurrentLocation(currentLocationState, loc)
        }
    }

    override fun onProviderDisabled(provider: String) {
        // Only this listener is removed, so listeners on other providers keep running.
        if (provider == watchedProvider) {
            runCatching { locationManager.removeUpdates(this) }
        }
    }

    override fun onProviderEnabled(provider: String) = Unit
}
