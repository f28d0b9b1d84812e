package com.elnedex.ridediary.ui.map

import android.location.Location
import android.view.MotionEvent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView

import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.model.TrackPoint

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * The route-follow map: the route in its segments, the rider's position (red while off route),
 * the chosen route point, the annotations and the POIs. While following, the map stays on the
 * rider, turned by the heading when heading-up is on. A camera the user moved is kept for the same
 * route when the map is opened again.
 */
@Composable
fun RouteFollowMap(
    points: List<TrackPoint>,
    segments: List<List<TrackPoint>>,
    location: Location?,
    isDeviating: Boolean,
    isFollowing: Boolean,
    recenterCount: Int,
    isHeadingUp: Boolean,
    heading: Float?,
    selectedPoint: TrackPoint?,
    onPointSelected: (TrackPoint) -> Unit,
    pois: List<MapPOI>,
    markers: List<MapTextMarker>,
    showFilter: Boolean,
    onBboxChanged: (BoundingBox) -> Unit,
    onPoiSelected: (MapPOI) -> Unit,
    onMapTap: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val routeGeoPoints = remember(points) { points.map { GeoPoint(it.latitude, it.longitude) } }
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    val openMarkerRef = remember { mutableStateOf<Marker?>(null) }
    val currentOnTap = rememberUpdatedState<(() -> Boolean)?>(onMapTap)
    val currentSelectPoint = rememberUpdatedState(onPointSelected)
    val currentOnBbox = rememberUpdatedState(onBboxChanged)
    val currentOnPoi = rememberUpdatedState(onPoiSelected)
    val selectedPointState = remember { mutableStateOf<TrackPoint?>(null) }
    val followState = remember { mutableStateOf(isFollowing) }
    val hintState = remember { mutableStateOf<String?>(null) }
    val zoomState = remember { mutableStateOf<Int?>(null) }
    val centerState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val positionMarker = remember { mutableStateOf<Marker?>(null) }
    val selectedMarker = remember { mutableStateOf<Marker?>(null) }
    val textMarkers = remember { mutableStateOf<List<Marker>>(emptyList()) }
    val poiMarkers = remember { mutableMapOf<String, Marker>() }

    AndroidView(
        factory = { ctx ->
            configureOsmdroid(ctx)
            val map = MapViewContextCallback(
                ctx, routeGeoPoints, openMarkerRef, mapViewRef, points, currentOnTap, currentSelectPoint,
                selectedPointState, followState, hintState, zoomState, centerState
            ).invoke(ctx)
            applyTiandituLayers(map, MapLayerPrefs.useSatellite.value)
            segments.filter { it.size >= 2 }.forEach { segment ->
                map.overlays.add(Polyline(map).apply {
                    setPoints(segment.map { GeoPoint(it.latitude, it.longitude) })
                    outlinePaint.color = android.graphics.Color.rgb(41, 121, 255)
                    outlinePaint.strokeWidth = 10f
                    infoWindow = null
                })
            }
            val sameRoute = routeGeoPoints.isNotEmpty() && savedFollowFpCount == routeGeoPoints.size &&
                savedFollowFpFirstLat == routeGeoPoints.first().latitude && savedFollowFpFirstLng == routeGeoPoints.first().longitude &&
                savedFollowFpLastLat == routeGeoPoints.last().latitude && savedFollowFpLastLng == routeGeoPoints.last().longitude
            if (sameRoute && savedFollowUserAdjusted) {
                map.controller.setZoom(savedFollowZoom)
                map.controller.setCenter(GeoPoint(savedFollowLat, savedFollowLng))
            } else {
                savedFollowUserAdjusted = false
                fitRoute(map, routeGeoPoints)
            }
            // A drag or pinch by the rider counts as adjusting the camera.
            map.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_MOVE) savedFollowUserAdjusted = true
                false
            }
            map.addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    currentOnBbox.value(map.boundingBox)
                    return false
                }

                override fun onZoom(event: ZoomEvent?): Boolean {
                    currentOnBbox.value(map.boundingBox)
                    return false
                }
            })
            map
        },
        update = { map ->
            followState.value = isFollowing
            val position = location?.let { GeoPoint(it.latitude, it.longitude) }
            if (position != null) {
                val marker = positionMarker.value ?: Marker(map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    infoWindow = null
                    map.overlays.add(this)
                    positionMarker.value = this
                }
                marker.position = position
                marker.icon = circleMarkerDrawable(if (isDeviating) "#EF4444" else "#2979FF")
                if (isFollowing) map.controller.setCenter(position)
            }
            map.mapOrientation = if (isHeadingUp && heading != null) -heading else 0f

            selectedMarker.value?.let { map.overlays.remove(it) }
            selectedMarker.value = selectedPoint?.let { point ->
                Marker(map).apply {
                    this.position = GeoPoint(point.latitude, point.longitude)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = circleMarkerDrawable("#F59E0B")
                    infoWindow = null
                    map.overlays.add(this)
                }
            }
            selectedPointState.value = selectedPoint

            addPoiMarkers(map, if (showFilter) pois else emptyList(), map.resources.displayMetrics.density, poiMarkers) {
                currentOnPoi.value(it)
            }
            map.invalidate()
        },
        modifier = modifier,
    )

    LaunchedEffect(markers, mapViewRef.value) {
        val map = mapViewRef.value ?: return@LaunchedEffect
        textMarkers.value.forEach { it.closeInfoWindow(); map.overlays.remove(it) }
        textMarkers.value = addTextMarkers(map, markers) { opened ->
            openMarkerRef.value?.takeIf { it != opened }?.closeInfoWindow()
            openMarkerRef.value = opened
        }.onEach { it.infoWindow = RouteFollowInfoWindow(infoTextView(map), map) }
        map.invalidate()
    }

    LaunchedEffect(recenterCount) {
        if (recenterCount == 0) return@LaunchedEffect
        val map = mapViewRef.value ?: return@LaunchedEffect
        location?.let { map.controller.animateTo(GeoPoint(it.latitude, it.longitude)) }
        savedFollowUserAdjusted = false
    }

    DisposableEffect(lifecycleOwner, routeGeoPoints) {
        val observer = mapLifecycleObserver(mapViewRef)
        lifecycleOwner.lifecycle.addObserver(observer)
        RouteFollowDisposable(routeGeoPoints, lifecycleOwner, observer, mapViewRef)
    }
}
