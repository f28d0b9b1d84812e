/*
 * Handles single taps on the route map. It closes the open info window, then lets the
 * background-tap callback consume the tap. Otherwise it selects the route point nearest the tap.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.utils.distanceMeters

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

internal class RouteFollowTapReceiver(
    private val openAnnotationInfoWindowRef: MutableState<Marker?>,
    private val routePoints: List<TrackPoint>,
    private val currentOnMapBackgroundTap: State<(() -> Boolean)?>,
    private val currentSelectPoint: State<(TrackPoint) -> Unit>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        // The open window is closed before any callback runs, so a tap always dismisses it.
        openAnnotationInfoWindowRef.value?.closeInfoWindow()
        openAnnotationInfoWindowRef.value = null

        // The tap is consumed only when the callback exists and returns true; a null callback or
        // false falls through to point selection.
        if (currentOnMapBackgroundTap.value?.invoke() == true) {
            return true
        }

        // Linear scan by distanceMeters over every route point. An empty route returns false and
        // leaves the tap unhandled.
        val refTp = routePoints.minByOrNull { tp ->
            distanceMeters(p.latitude, p.longitude, tp.latitude, tp.longitude)
        } ?: return false

        currentSelectPoint.value.invoke(refTp)
        return true
    }

    /**
     * Long presses are not consumed, so other overlays still receive them.
     */
    override fun longPressHelper(p: GeoPoint): Boolean = false
}
