/*
 * Cleans up a route-preview map when its Compose effect is disposed: it removes the lifecycle
 * observer, then pauses and detaches the held MapView if one is set; unlike the live-track
 * version, no zoom is saved.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.osmdroid.views.MapView

class RoutePreviewMapDisposeEffect(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
    internal val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapViewRef.value?.onPause()
        mapViewRef.value?.onDetach()
    }
}
