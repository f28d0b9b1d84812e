/*
 * Cleans up a map view when its Compose effect is disposed: lifecycle events stop reaching the
 * observer, then any stored map view is paused and detached.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before teardown, so it gets no lifecycle events during or after
        // the pause and detach.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Both calls are skipped when no map view has been stored.
        mapViewRef.value?.onPause()
        mapViewRef.value?.onDetach()
    }
}
