/*
 * Serves as the update function applied to the map's FrameLayout container each time it runs. It
 * passes the current route points, center, zoom, selection, segments, labels, POI types, line
 * width and route color to updateRoutePreviewMapView. It also passes two kinds of MutableState
 * holders: last...Key holders for what was last applied, and ...Ref holders for the route overlay,
 * segment overlays and markers. Because the same holder objects are passed on every call, any
 * value written to them is still there for the next update.
 */
package com.elnedex.ridediary.ui.map

import android.widget.FrameLayout

import androidx.compose.runtime.MutableState

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class RoutePreviewMapUpdate(
    val mapViewRef: MutableState<MapView?>,
    val drawnPoints: MutableState<List<GeoPoint>>,
    val points: List<GeoPointPayload>,
    val centerLat: Double?,
    val centerLon: Double?,
    val zoom: Float?,
    val isRecording: Boolean,
    val openInfoWindowRef: MutableState<Marker?>,
    val selectedIndex: Int,
    val segments: List<com.elnedex.ridediary.data.RouteSegmentPayload?>,
    val lineWidth: Float,
    val poiTypes: Map<String, Map<String, PoiTypeInfo>>?,
    val poiOverlayState: MutableState<*>,
    val routeColor: Int,
    val labels: List<com.elnedex.ridediary.data.SegmentLabelPayload?>,
    val lastPointsKey: MutableState<*>,
    val lastSegmentsKey: MutableState<*>,
    val lastLabelsKey: MutableState<*>,
    val lastPoiKey: MutableState<*>,
    val lastSelectedIndex: MutableState<*>,
    val lastCenterKey: MutableState<*>,
    val lastZoomKey: MutableState<*>,
    val routeOverlayRef: MutableState<*>,
    val segmentOverlaysRef: MutableState<*>,
    val labelMarkersRef: MutableState<*>,
    val poiMarkersRef: MutableState<*>,
    val startMarkerRef: MutableState<*>,
    val endMarkerRef: MutableState<*>,
    val selectedMarkerRef: MutableState<*>
) : (FrameLayout) -> Unit {
    override fun invoke(container: FrameLayout) {
        // centerLat, centerLon, zoom and poiTypes may be null, and segments and labels may hold
        // null entries. The container is passed after all captured values.
        updateRoutePreviewMapView(
            mapViewRef, drawnPoints, points, centerLat, centerLon, zoom, isRecording, openInfoWindowRef,
            selectedIndex, segments, lineWidth, poiTypes, poiOverlayState, routeColor, labels, lastPointsKey,
            lastSegmentsKey, lastLabelsKey, lastPoiKey, lastSelectedIndex, lastCenterKey, lastZoomKey,
            routeOverlayRef, segmentOverlaysRef, labelMarkersRef, poiMarkersRef, startMarkerRef, endMarkerRef,
            selectedMarkerRef, container
        )
    }
}
