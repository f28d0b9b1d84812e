/*
 * Supplies the cleanup for a Compose `DisposableEffect`. When the effect leaves composition,
 * `dispose` cancels the pending callbacks on the shared timeout handler, if one was set. It also
 * unregisters every listener in the list and ignores any removal that fails.
 */
package com.elnedex.ridediary.ui.screens

import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

private class LocationUpdatesDisposable(
    private val scope: DisposableEffectScope,
    private val timeoutHandler: Ref.ObjectRef<Handler?>,
    private val activeListeners: List<LocationListener>,
    private val locationManager: LocationManager,
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            timeoutHandler.element?.removeCallbacksAndMessages(null)
            activeListeners.forEach { l -> runCatching { locationManager.removeUpdates(l) } }
        }
    }
}
