/*
 * Acts as the factory function that builds the route-preview MapView from a Context. It hands the
 * route points, the optional initial center and zoom, and the shared MutableState holders,
 * together with the context, to createRoutePreviewMapView and returns that result, which may be
 * null.
 */
package com.elnedex.ridediary.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class RoutePreviewMapFactory(
    val points: List<GeoPointPayload>,
    val initialLat: Double?,
    val initialLon: Double?,
    val mapViewRef: MutableState<MapView?>,
    val initialZoom: Float?,
    val openInfoWindowRef: MutableState<Marker?>,
    val currentOnSingleTap: MutableState<(() -> Unit)?>,
    val currentOnMapLongPress: MutableState<((Double, Double) -> Unit)?>,
    val currentOnMarkerTap: MutableState<(() -> Unit)?>,
    val selectedIndexState: MutableState<Int?>,
    val focusedIndexState: MutableState<Int?>,
    val drawnPoints: MutableState<List<GeoPoint>>
) : (Context) -> MapView? {
    /**
     * The state holders themselves are passed, not their values, so the created view and later
     * code share the same references for the map, open info window, callbacks, selection and drawn
     * points.
     */
    override fun invoke(context: Context): MapView? {
        return createRoutePreviewMapView(
            points, initialLat, initialLon, mapViewRef, initialZoom, openInfoWindowRef, currentOnSingleTap,
            currentOnMapLongPress, currentOnMarkerTap, selectedIndexState, focusedIndexState, drawnPoints, context
        )
    }
}
