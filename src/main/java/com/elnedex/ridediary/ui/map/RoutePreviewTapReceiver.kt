/*
 * Handles background taps and long presses on the route-preview map. Each handler closes any open
 * marker info window, clears the shared reference, and then calls the current callback read from
 * its state holder. Both return true, consuming the event.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.MutableState

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class RoutePreviewTapReceiver internal constructor(
    internal val openInfoWindowRef: MutableState<Marker?>,
    internal val currentOnSingleTap: MutableState<(() -> Unit)?>,
    internal val currentOnMapLongPress: MutableState<((Double, Double) -> Unit)?>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
        openInfoWindowRef.value?.closeInfoWindow()
        openInfoWindowRef.value = null
        currentOnSingleTap.value?.invoke()
        return true
    }

    override fun longPressHelper(point: GeoPoint): Boolean {
        openInfoWindowRef.value?.closeInfoWindow()
        openInfoWindowRef.value = null
        // The callback receives the pressed point's latitude first, then its longitude.
        currentOnMapLongPress.value?.invoke(point.latitude, point.longitude)
        return true
    }
}
