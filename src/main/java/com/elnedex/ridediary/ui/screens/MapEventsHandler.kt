/*
 * Turns osmdroid map gestures into Compose state changes: a single tap clears the selected POI,
 * the pending report location and the filter panel, while a long press hands the point to whatever
 * callback the state holds at that moment.
 */
package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.model.MapPOI
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class MapEventsHandler(
        private val selectedPoi: androidx.compose.runtime.MutableState<MapPOI?>,
        private val pendingReportLocation: androidx.compose.runtime.MutableState<GeoPoint?>,
        private val showPoiFilter: androidx.compose.runtime.MutableState<Boolean>,
        private val onLongPressRef: androidx.compose.runtime.MutableState<((GeoPoint) -> Unit)?>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
        selectedPoi.value = null
        pendingReportLocation.value = null
        showPoiFilter.value = false
        // Returning false leaves the tap unconsumed, so other map overlays can still react to it.
        return false
    }

    override fun longPressHelper(point: GeoPoint): Boolean {
        // The callback is read at event time, so the latest lambda is used; the press is consumed
        // even when the callback is null.
        onLongPressRef.value?.invoke(point)
        return true
    }
}
