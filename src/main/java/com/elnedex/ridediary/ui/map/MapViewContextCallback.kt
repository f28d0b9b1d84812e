/*
 * Builds the osmdroid MapView for a route screen. The map gets tile scaling and pinch zoom, then a
 * tap overlay that hands taps to RouteFollowTapReceiver with the shared state holders. The initial
 * camera comes from the first and last point. The finished map is stored in mapViewRef so other
 * code holding that state can reach it.
 */
package com.elnedex.ridediary.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elnedex.ridediary.model.TrackPoint

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

internal class MapViewContextCallback(
    private val context: Context,
    private val points: List<GeoPoint>,
    private val openMarkerRef: MutableState<Marker?>,
    private val mapViewRef: MutableState<MapView?>,
    private val routePoints: List<TrackPoint>,
    private val currentOnTapState: State<(() -> Boolean)?>,
    private val currentSelectPointState: State<(TrackPoint) -> Unit>,
    private val selectedPointState: MutableState<TrackPoint?>,
    private val followState: MutableState<Boolean>,
    private val hintState: MutableState<String?>,
    private val zoomState: MutableState<Int?>,
    private val centerState: MutableState<Pair<Double, Double>?>
) : (Context) -> MapView {
    override fun invoke(ctx: Context): MapView {
        val map = MapView(ctx).apply {
            // Zoom control hidden; users can pinch and double-tap to zoom.
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Scales tiles to screen density so map text stays readable on high-density displays.
            isTilesScaledToDpi = true
            // Turns on multi-touch so pinch zoom works, because the zoom buttons are hidden.
            setMultiTouchControls(true)
        }

        // Taps on the map close the open info window and select the nearest route point
        val mapEventsOverlay = MapEventsOverlay(
            RouteFollowTapReceiver(
                openMarkerRef,
                routePoints,
                currentOnTapState,
                currentSelectPointState
            )
        )

        // The events overlay goes first in the overlay list, so later overlays are drawn above it.
        map.overlays.add(mapEventsOverlay)

        // Set camera once between the first and last point
        if (points.isNotEmpty()) {
            val first = points.first()
            val last = points.last()
            // Midpoint of the two ends, not of the bounding box. For example, (30.0, 120.0) and
            // (31.0, 121.0) give (30.5, 120.5). A loop that ends where it starts is centred on its
            // start point.
            val center = GeoPoint(
                (first.latitude + last.latitude) / 2.0,
                (first.longitude + last.longitude) / 2.0
            )
            val zoom = 12.0
            map.controller.setZoom(zoom)
            map.controller.setCenter(center)
        } else {
            // With no points only a wide zoom is set, and the center stays at the map's default.
            map.controller.setZoom(4.0)
        }

        // Published before returning, so any code that reads mapViewRef sees this instance.
        mapViewRef.value = map
        return map
    }
}
