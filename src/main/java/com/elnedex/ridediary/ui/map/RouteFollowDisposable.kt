/*
 * Teardown for the route map effect. It saves the camera when the user has moved it. It also saves
 * the route's first and last coordinates and point count into the savedFollow values. It then
 * unregisters the lifecycle observer and pauses and detaches the map.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

import androidx.compose.runtime.DisposableEffectResult

internal class RouteFollowDisposable(
    private val routeGeoPoints: List<GeoPoint>,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        mapViewRef.value?.let { map ->
            if (savedFollowUserAdjusted) {
                savedFollowZoom = map.zoomLevelDouble
                savedFollowLat = map.mapCenter.latitude
                savedFollowLng = map.mapCenter.longitude
            }
            // An empty route leaves the earlier stored route values untouched.
            if (routeGeoPoints.isNotEmpty()) {
                savedFollowFpFirstLat = routeGeoPoints.first().latitude
                savedFollowFpFirstLng = routeGeoPoints.first().longitude
                savedFollowFpLastLat = routeGeoPoints.last().latitude
                savedFollowFpLastLng = routeGeoPoints.last().longitude
                savedFollowFpCount = routeGeoPoints.size
            }
        }
        // The observer is removed first, so no later lifecycle event can resume the map after it
        // is paused and detached here.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapViewRef.value?.onPause()
        mapViewRef.value?.onDetach()
    }
}
