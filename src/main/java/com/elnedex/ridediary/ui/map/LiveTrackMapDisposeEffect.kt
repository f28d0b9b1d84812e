/*
 * Tears down a live-track map when its Compose effect is disposed: it saves the map's current
 * zoom, removes the lifecycle observer, then pauses and detaches the held MapView. The zoom is
 * read before the map is paused and detached, and nothing touches the map when the reference is
 * null.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.osmdroid.views.MapView

class LiveTrackMapDisposeEffect(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
    internal val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Remember the zoom so the recording map reopens at the same level.
        mapViewRef.value?.let { savedRecordZoom = it.zoomLevelDouble }
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapViewRef.value?.onPause()
        mapViewRef.value?.onDetach()
    }
}
