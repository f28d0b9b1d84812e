/*
 * Listens to one location provider during discovery and takes the first fix that
 * `isAcceptedDiscoveryLocation` approves against the current state, unless the shared timeout flag
 * is already set. Accepting a fix unregisters every listener in the shared list, cancels the
 * timeout handler's pending work, publishes the fix to Compose state and caches it in `prefs`.
 */
package com.elnedex.ridediary.ui.screens

import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class DiscoveryLocationListener(
    private val timeoutFired: Ref.BooleanRef,
    private val activeListeners: MutableList<LocationListener>,
    private val timeoutHandler: Ref.ObjectRef<Handler?>,
    private val prefs: SharedPreferences?,
    private val currentLocationState: MutableState<Location?>,
    private val locationManager: LocationManager,
    private val provider: String,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Once the timeout has fired, late fixes are dropped and the state is left alone.
        if (timeoutFired.element) return
        if (!isAcceptedDiscoveryLocation(
                location,
                currentLocationState.value,
            )
        ) {
            return
        }
        // Unregisters all listeners, this one included, so the first accepted fix wins;
        // `runCatching` keeps one failed removal from stopping the rest.
        activeListeners.forEach { l -> runCatching { locationManager.removeUpdates(l) } }
        activeListeners.clear()
        timeoutHandler.element?.removeCallbacksAndMessages(null)
        currentLocationState.value = location
        saveCachedDiscoveryLocation(prefs!!, location)
    }

    override fun onProviderDisabled(provider: String) {
        // Only this listener's own provider stops it.
        if (provider == this.provider) runCatching { locationManager.removeUpdates(this) }
    }

    override fun onProviderEnabled(provider: String) = Unit
}
