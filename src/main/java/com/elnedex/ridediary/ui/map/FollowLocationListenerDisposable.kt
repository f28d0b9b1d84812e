/*
 * Effect cleanup that stops location updates for one listener when its disposable effect ends.
 */
package com.elnedex.ridediary.ui.map

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class FollowLocationListenerDisposable(
    private val scope: DisposableEffectScope,
    private val locationManager: LocationManager,
    private val listener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching catches any exception from removeUpdates, so dispose never throws and the
        // rest of the teardown still runs.
        scope.runCatching { locationManager.removeUpdates(listener) }
    }
}
