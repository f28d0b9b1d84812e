/*
 * Builds osmdroid MapViews for ride route previews inside Compose and keeps them in step with
 * changing inputs. RoutePreviewOsMdroid turns track points into payloads for RoutePreviewOverlays,
 * while RoutePreviewMap serves the full-screen map; both remember one RoutePreviewStates and give
 * RoutePreviewMapHost a factory plus a fresh update object on every recomposition.
 * createRoutePreviewMapView and initRoutePreviewMap build the map, store it in mapViewRef and
 * record drawnPoints. updateRoutePreviewMapView takes the same holders and compares each input
 * with its last* key, so only layers whose input changed are rebuilt. The map must be in
 * mapViewRef before updates or lifecycle events can reach it, and the compose* functions run the
 * composables through an explicitly passed Composer.
 */
package com.elnedex.ridediary.ui.map

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.elnedex.ridediary.data.RouteSegmentPayload
import com.elnedex.ridediary.data.SegmentLabelPayload
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.model.TrackPoint

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider

/**
 * Pixel margin kept between the route's bounding box and the map edges when fitRoute zooms to it,
 * both immediately and after first layout.
 */
private const val ROUTE_BOUNDS_PADDING_PX = 48

/** Route preview of a ride: its line, start and end points and its text markers. */
@Composable
fun RoutePreviewOsMdroid(
    points: List<TrackPoint>,
    markers: List<MapTextMarker> = emptyList(),
    colorHex: String = "#2979FF",
    modifier: Modifier = Modifier,
    onOpenMap: (() -> Unit)? = null
) {
    // remember compares its key with equals, so a new list holding the same points reuses the
    // converted payload instead of converting again.
    val payload = remember(points) { points.toGeoPointPayloads() }
    // Segments come from the same points under the same key, so the line pieces always match the
    // payload above.
    val segments = remember(points) { routeSegmentPayloads(points) }
    // Labels are keyed on markers alone, so a change in points does not rebuild them.
    val labels = remember(markers) { markers.map { it.toLabelPayload() } }
    // Null initial camera values and selectedIndex -1 make the new map fit the whole route with no
    // point selected; without onOpenMap a background tap does nothing.
    RoutePreviewOverlays(
        points = payload, initialLat = null, initialLon = null, initialZoom = null, selectedIndex = -1,
        isRecording = false, segments = segments, labels = labels, onBackgroundTap = onOpenMap ?: {},
        modifier = modifier, colorHex = colorHex
    )
}

/** The preview map body: built by RoutePreviewMapFactory and kept current by RoutePreviewMapUpdate. */
@Composable
internal fun RoutePreviewOverlays(
    points: List<GeoPointPayload>,
    initialLat: Double?,
    initialLon: Double?,
    initialZoom: Float?,
    selectedIndex: Int,
    isRecording: Boolean,
    segments: List<RouteSegmentPayload?>,
    labels: List<SegmentLabelPayload?>,
    onBackgroundTap: () -> Unit,
    modifier: Modifier = Modifier,
    colorHex: String = "#2979FF"
) {
    // The holders survive recomposition, so overlay references and last* keys carry over from one
    // update to the next.
    val states = rememberRoutePreviewStates()
    // The tap receiver is given this MutableState rather than the lambda, so writing it on each
    // recomposition lets a map built earlier call the latest handler.
    states.currentOnSingleTap.value = onBackgroundTap
    // A new factory is built on every recomposition, but AndroidView only calls its factory when
    // the view is first created; later changes in points reach the map through the update instead.
    val factory = RoutePreviewMapFactory(
        points, initialLat, initialLon, states.mapViewRef, initialZoom, states.openInfoWindowRef,
        states.currentOnSingleTap, states.currentOnMapLongPress, states.currentOnMarkerTap,
        states.selectedIndexState, states.focusedIndexState, states.drawnPoints
    )
    // states.update wraps the current inputs in a new RoutePreviewMapUpdate each time;
    // Color.parseColor throws IllegalArgumentException if colorHex is not a valid colour string.
    RoutePreviewMapHost(states, factory, states.update(points, selectedIndex, isRecording, segments, labels, colorHex), modifier)
}

/** Full-screen map body: built by RoutePreviewMapInitializer, with long press reporting a position. */
@Composable
internal fun RoutePreviewMap(
    points: List<GeoPointPayload>,
    isRecording: Boolean,
    livePoints: List<GeoPointPayload>?,
    selectedIndex: Int,
    highlightIndex: Int,
    title: String,
    showStart: Boolean,
    showEnd: Boolean,
    showCompass: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit = {},
    onSingleTap: () -> Unit = {},
    onMapLongPress: (Double, Double) -> Unit = { _, _ -> },
    labels: List<SegmentLabelPayload?> = emptyList()
) {
    val context = LocalContext.current
    // Live points are appended after the recorded ones; a null or empty live list leaves points
    // unchanged, and the combined list is what both the initializer and the update see.
    val allPoints = if (livePoints.isNullOrEmpty()) points else points + livePoints
    // The whole route, live part included, is passed as a single segment, so it is drawn as one
    // line.
    val segments = listOf(RouteSegmentPayload(allPoints))
    val states = rememberRoutePreviewStates()
    // Both callbacks are stored on each recomposition, so the tap receiver of an already built map
    // calls the newest lambdas.
    states.currentOnSingleTap.value = onSingleTap
    states.currentOnMapLongPress.value = onMapLongPress
    val factory = RoutePreviewMapInitializer(
        onSelect, showStart, showEnd, allPoints, isDark, title, showCompass, onSingleTap, onMapLongPress, segments,
        states.mapViewRef, isRecording, selectedIndex, states.openInfoWindowRef, states.currentOnSingleTap,
        states.currentOnMapLongPress, context.applicationContext, states.drawnPoints, states.selectedIndexState
    )
    // The update marks highlightIndex as the selected point, whereas selectedIndex only reaches
    // the initializer; the line colour is fixed to the default blue.
    RoutePreviewMapHost(states, factory, states.update(allPoints, highlightIndex, isRecording, segments, labels, "#2979FF"), modifier)
}

/** The state holders one route preview map keeps across recompositions. */
internal class RoutePreviewStates {
    /**
     * Set once the map is created; the update, the layer effect and the lifecycle observer all do
     * nothing while it is null.
     */
    val mapViewRef = mutableStateOf<MapView?>(null)
    /**
     * The marker whose info window is open; opening a label closes any other one before it is
     * recorded here, so at most one stays open.
     */
    val openInfoWindowRef = mutableStateOf<Marker?>(null)
    /**
     * Callbacks are kept in state so receivers created with the map read the current value at tap
     * time rather than the one from creation.
     */
    val currentOnSingleTap = mutableStateOf<(() -> Unit)?>(null)
    val currentOnMapLongPress = mutableStateOf<((Double, Double) -> Unit)?>(null)
    val currentOnMarkerTap = mutableStateOf<(() -> Unit)?>(null)
    val selectedIndexState = mutableStateOf<Int?>(null)
    /**
     * An index into the points; createRoutePreviewMapView centres on that point when it is in
     * range.
     */
    val focusedIndexState = mutableStateOf<Int?>(null)
    /**
     * The route points last drawn as lines, used by the update to tell whether the map was already
     * built with the same route.
     */
    val drawnPoints = mutableStateOf<List<GeoPoint>>(emptyList())
    /**
     * The POIs to draw; the update filters them by poiTypes and redraws only when the filtered
     * list differs from lastPoiKey.
     */
    val poiOverlayState = mutableStateOf<List<MapPOI>>(emptyList())
    /**
     * The last* holders store the input each layer was last built from; null means that layer has
     * never been applied, and a != comparison skips work for equal inputs.
     */
    val lastPointsKey = mutableStateOf<Any?>(null)
    val lastSegmentsKey = mutableStateOf<Any?>(null)
    val lastLabelsKey = mutableStateOf<Any?>(null)
    val lastPoiKey = mutableStateOf<Any?>(null)
    val lastSelectedIndex = mutableStateOf<Any?>(null)
    val lastCenterKey = mutableStateOf<Any?>(null)
    val lastZoomKey = mutableStateOf<Any?>(null)
    /**
     * The overlays currently on the map for each layer, kept so the update can remove exactly
     * those before drawing replacements.
     */
    val routeOverlayRef = mutableStateOf<Polyline?>(null)
    val segmentOverlaysRef = mutableStateOf<List<Overlay>>(emptyList())
    val labelMarkersRef = mutableStateOf<List<Marker>>(emptyList())
    /**
     * A mutable map handed to addPoiMarkers as the same instance on every call.
     */
    val poiMarkersRef = mutableStateOf<MutableMap<String, Marker>>(mutableMapOf())
    val startMarkerRef = mutableStateOf<Marker?>(null)
    val endMarkerRef = mutableStateOf<Marker?>(null)
    val selectedMarkerRef = mutableStateOf<Marker?>(null)

    /**
     * Arguments follow the order of updateRoutePreviewMapView without its container: no centre or
     * zoom request, a 5f line width and no POI type filter.
     */
    fun update(
        points: List<GeoPointPayload>,
        selectedIndex: Int,
        isRecording: Boolean,
        segments: List<RouteSegmentPayload?>,
        labels: List<SegmentLabelPayload?>,
        colorHex: String
    ) = RoutePreviewMapUpdate(
        mapViewRef, drawnPoints, points, null, null, null, isRecording, openInfoWindowRef, selectedIndex, segments,
        5f, null, poiOverlayState, Color.parseColor(colorHex), labels, lastPointsKey, lastSegmentsKey, lastLabelsKey,
        lastPoiKey, lastSelectedIndex, lastCenterKey, lastZoomKey, routeOverlayRef, segmentOverlaysRef,
        labelMarkersRef, poiMarkersRef, startMarkerRef, endMarkerRef, selectedMarkerRef
    )
}

/**
 * Unkeyed remember gives one RoutePreviewStates per call site for as long as it stays in the
 * composition; leaving and returning starts from empty holders.
 */
@Composable
internal fun rememberRoutePreviewStates(): RoutePreviewStates = remember { RoutePreviewStates() }

/**
 * Hosts the MapView inside a FrameLayout (the factory may give no view), runs the update on every
 * recomposition and follows the lifecycle: resume and pause reach the map, and leaving the
 * composition detaches it.
 */
@Composable
internal fun RoutePreviewMapHost(
    states: RoutePreviewStates,
    factory: (Context) -> MapView?,
    update: RoutePreviewMapUpdate,
    modifier: Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The FrameLayout is what AndroidView owns, so a factory returning null still yields a valid,
    // empty view.
    AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                // The map fills the frame, so its size follows the modifier passed to AndroidView.
                factory(ctx)?.let { addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
            }
        },
        update = update,
        modifier = modifier
    )
    // Keyed on the satellite preference, so flipping it swaps the tile layers on the existing map;
    // newOsmMapView already applies the current layer when the map is built.
    LaunchedEffect(MapLayerPrefs.useSatellite.value) {
        states.mapViewRef.value?.let {
            applyTiandituLayers(it, MapLayerPrefs.useSatellite.value)
            it.invalidate()
        }
    }
    // Keyed on the lifecycle owner: if it changes, the old effect is disposed and an observer is
    // added to the new owner.
    DisposableEffect(lifecycleOwner) {
        val observer = mapLifecycleObserver(states.mapViewRef)
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect requires an onDispose result as its last expression, and this call
        // supplies it with the owner, observer and map holder.
        RoutePreviewMapDisposeEffect(lifecycleOwner, observer, states.mapViewRef)
    }
}

/** Passes resume and pause on to the map held in mapViewRef. */
internal fun mapLifecycleObserver(mapViewRef: MutableState<MapView?>) = LifecycleEventObserver { _: LifecycleOwner, event ->
    when (event) {
        // Only resume and pause are forwarded; a map not yet created ignores them.
        Lifecycle.Event.ON_RESUME -> mapViewRef.value?.onResume()
        Lifecycle.Event.ON_PAUSE -> mapViewRef.value?.onPause()
        else -> Unit
    }
}

/**
 * Each list buildSegments returns becomes one RouteSegmentPayload, which the update draws as its
 * own polyline when it has at least two points.
 */
internal fun routeSegmentPayloads(points: List<TrackPoint>): List<RouteSegmentPayload> =
    buildSegments(points).map { RouteSegmentPayload(it.toGeoPointPayloads()) }

/**
 * Copies the marker's position, label, detail text and colour unchanged.
 */
internal fun MapTextMarker.toLabelPayload() = SegmentLabelPayload(latitude, longitude, label, detailText, colorHex)

/** A new osmdroid map with the current tile layer and no zoom buttons. */
internal fun newOsmMapView(context: Context): MapView {
    // Runs before the MapView is constructed so the new view picks up the osmdroid setup.
    configureOsmdroid(context)
    return MapView(context).apply {
        // Zoom buttons are hidden; pinch zoom stays available through the multi-touch controls.
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // Tiles are scaled to screen density so map text keeps a readable size on dense screens.
        isTilesScaledToDpi = true
        setMultiTouchControls(true)
        // The initial layer follows the satellite preference; later changes are applied by the
        // host's effect.
        applyTiandituLayers(this, MapLayerPrefs.useSatellite.value)
    }
}

/** Shows the whole route: at once around its middle, and fitted to its bounds once the view has a size. */
internal fun fitRoute(map: MapView, geoPoints: List<GeoPoint>) {
    // With no points the zoom drops to 4 and the centre is left as it was.
    when {
        geoPoints.isEmpty() -> map.controller.setZoom(4.0)
        // A single point cannot form a box, so the map centres on it at zoom 15.
        geoPoints.size == 1 -> {
            map.controller.setZoom(15.0)
            map.controller.setCenter(geoPoints.first())
        }
        else -> {
            val box = BoundingBox.fromGeoPoints(geoPoints)
            // A provisional zoom and centre give a sensible view before layout; for points at
            // (30.0, 120.0) and (30.2, 120.4) the centre is about (30.1, 120.2).
            map.controller.setZoom(12.0)
            map.controller.setCenter(box.centerWithDateLine)
            // zoomToBoundingBox needs the view's real size; before layout width and height are 0,
            // so the fit waits for the first layout.
            if (map.width > 0 && map.height > 0) {
                map.zoomToBoundingBox(box, false, ROUTE_BOUNDS_PADDING_PX)
            } else {
                map.addOnFirstLayoutListener { _, _, _, _, _ -> map.zoomToBoundingBox(box, false, ROUTE_BOUNDS_PADDING_PX) }
            }
        }
    }
}

/**
 * Builds a map for the points and places the camera in priority order: an explicit centre, then
 * the focused point, then a fit of the whole route. The zoom defaults to 15 when none is given,
 * and the map is stored in mapViewRef before it is returned.
 */
internal fun createRoutePreviewMapView(
    points: List<GeoPointPayload>,
    initialLat: Double?,
    initialLon: Double?,
    mapViewRef: MutableState<MapView?>,
    initialZoom: Float?,
    openInfoWindowRef: MutableState<Marker?>,
    currentOnSingleTap: MutableState<(() -> Unit)?>,
    currentOnMapLongPress: MutableState<((Double, Double) -> Unit)?>,
    currentOnMarkerTap: MutableState<(() -> Unit)?>,
    selectedIndexState: MutableState<Int?>,
    focusedIndexState: MutableState<Int?>,
    drawnPoints: MutableState<List<GeoPoint>>,
    context: Context
): MapView? {
    val map = newOsmMapView(context)
    // The tap receiver goes first, so markers drawn above it get their taps before the background.
    map.overlays.add(MapEventsOverlay(RoutePreviewTapReceiver(openInfoWindowRef, currentOnSingleTap, currentOnMapLongPress)))
    // getOrNull turns an out-of-range focused index into null, so the camera falls back to fitting
    // the route.
    val focused = focusedIndexState.value?.let { points.getOrNull(it) }
    when {
        initialLat != null && initialLon != null -> {
            map.controller.setZoom((initialZoom ?: 15f).toDouble())
            map.controller.setCenter(GeoPoint(initialLat, initialLon))
        }
        focused != null -> {
            map.controller.setZoom((initialZoom ?: 15f).toDouble())
            map.controller.setCenter(GeoPoint(focused.latitude, focused.longitude))
        }
        else -> fitRoute(map, points.map { GeoPoint(it.latitude, it.longitude) })
    }
    mapViewRef.value = map
    return map
}

/**
 * Builds the full-screen map: stores the callbacks, creates the base map with fresh throwaway
 * states so the camera fits the route, then adds the dark filter, compass, clickable route lines
 * and start and end markers. points and segments are untyped lists, so elements of other types are
 * dropped by filterIsInstance.
 */
internal fun initRoutePreviewMap(
    onSelect: (Int) -> Unit,
    showStart: Boolean,
    showEnd: Boolean,
    points: List<*>,
    isDark: Boolean,
    title: String,
    showCompass: Boolean,
    onSingleTap: () -> Unit,
    onMapLongPress: (Double, Double) -> Unit,
    segments: List<*>,
    mapViewRef: MutableState<MapView?>,
    isRecording: Boolean,
    selectedIndex: Int,
    openInfoWindowRef: MutableState<Marker?>,
    currentOnSingleTap: MutableState<(() -> Unit)?>,
    currentOnMapLongPress: MutableState<((Double, Double) -> Unit)?>,
    appContext: Context,
    drawnPoints: MutableState<List<GeoPoint>>,
    lastSelectedIndex: MutableState<Int?>,
    ctx: Context
): MapView? {
    currentOnSingleTap.value = onSingleTap
    currentOnMapLongPress.value = onMapLongPress
    val payload = points.filterIsInstance<GeoPointPayload>()
    val map = createRoutePreviewMapView(
        payload, null, null, mapViewRef, null, openInfoWindowRef, currentOnSingleTap, currentOnMapLongPress,
        mutableStateOf(null), mutableStateOf(selectedIndex), mutableStateOf(null), drawnPoints, ctx
    ) ?: return null
    // Dark mode inverts tile colours only for the non-satellite layer; satellite imagery is shown
    // as is.
    if (isDark && !MapLayerPrefs.useSatellite.value) map.overlayManager.tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS)
    if (showCompass) {
        // The compass uses the application context for its orientation provider and is started at
        // once.
        map.overlays.add(CompassOverlay(appContext, InternalCompassOrientationProvider(appContext), map).apply { enableCompass() })
    }
    val geoPoints = payload.map { GeoPoint(it.latitude, it.longitude) }
    // A tap on the line selects the nearest route point.
    segments.filterIsInstance<RouteSegmentPayload>().forEach { segment ->
        if (segment.points.size < 2) return@forEach
        // Each segment with two or more points gets its own polyline in the default blue at width
        // 6.
        map.overlays.add(Polyline(map).apply {
            setPoints(segment.points.map { GeoPoint(it.latitude, it.longitude) })
            outlinePaint.color = Color.rgb(41, 121, 255)
            outlinePaint.strokeWidth = 6f
            // The nearest point is searched over the whole route, not only this segment, so the
            // index matches the route's numbering; with an empty route minByOrNull is null and -1
            // is reported. Returning true consumes the tap.
            setOnClickListener { _, _, tapped ->
                onSelect(geoPoints.indices.minByOrNull { geoPoints[it].distanceToAsDouble(tapped) } ?: -1)
                true
            }
        })
    }
    // The start marker carries the ride title.
    if (showStart && geoPoints.isNotEmpty()) {
        map.overlays.add(endpointMarker(map, geoPoints.first(), "#22C55E", title))
    }
    // While recording, the route has no end yet.
    if (showEnd && !isRecording && geoPoints.size > 1) {
        map.overlays.add(endpointMarker(map, geoPoints.last(), "#EF4444", "终点"))
    }
    // Recording what was drawn lets the update's first pass see that this route is already on the
    // map.
    drawnPoints.value = geoPoints
    lastSelectedIndex.value = selectedIndex
    return map
}

/**
 * A centred circle marker; with infoWindow null a tap shows no bubble.
 */
private fun endpointMarker(map: MapView, position: GeoPoint, hex: String, markerTitle: String) = Marker(map).apply {
    this.position = position
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    icon = circleMarkerDrawable(hex)
    title = markerTitle
    infoWindow = null
}

/**
 * Unchecked cast of a star-projected state; a wrong type argument only fails with
 * ClassCastException where the value is used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> MutableState<*>.typed(): MutableState<T> = this as MutableState<T>

/**
 * Applies the current inputs to the map held in mapViewRef, layer by layer: route lines and end
 * markers, text labels, POIs, the selected point and the requested camera. Each layer compares its
 * input with a last* key and rebuilds only on change, first removing the overlays remembered in
 * its *Ref holder. The star-typed holders are cast back with typed, so they must hold the types
 * used here.
 */
internal fun updateRoutePreviewMapView(
    mapViewRef: MutableState<MapView?>,
    drawnPoints: MutableState<List<GeoPoint>>,
    points: List<GeoPointPayload>,
    centerLat: Double?,
    centerLon: Double?,
    zoom: Float?,
    isRecording: Boolean,
    openInfoWindowRef: MutableState<Marker?>,
    selectedIndex: Int,
    segments: List<RouteSegmentPayload?>,
    lineWidth: Float,
    poiTypes: Map<String, Map<String, PoiTypeInfo>>?,
    poiOverlayState: MutableState<*>,
    routeColor: Int,
    labels: List<SegmentLabelPayload?>,
    lastPointsKey: MutableState<*>,
    lastSegmentsKey: MutableState<*>,
    lastLabelsKey: MutableState<*>,
    lastPoiKey: MutableState<*>,
    lastSelectedIndex: MutableState<*>,
    lastCenterKey: MutableState<*>,
    lastZoomKey: MutableState<*>,
    routeOverlayRef: MutableState<*>,
    segmentOverlaysRef: MutableState<*>,
    labelMarkersRef: MutableState<*>,
    poiMarkersRef: MutableState<*>,
    startMarkerRef: MutableState<*>,
    endMarkerRef: MutableState<*>,
    selectedMarkerRef: MutableState<*>,
    container: FrameLayout
) {
    // Nothing happens until a map exists; the inputs are applied on a later call once it does.
    val map = mapViewRef.value ?: return
    val geoPoints = points.map { GeoPoint(it.latitude, it.longitude) }

    // Route line and end points: redrawn when the points change, unless the map was built with them.
    if (lastPointsKey.value != points || lastSegmentsKey.value != segments) {
        val route = routeOverlayRef.typed<Polyline?>()
        val segmentOverlays = segmentOverlaysRef.typed<List<Overlay>>()
        val start = startMarkerRef.typed<Marker?>()
        val end = endMarkerRef.typed<Marker?>()
        // Old route overlays are removed and their references cleared before anything new is
        // drawn.
        listOfNotNull(route.value, start.value, end.value).forEach { map.overlays.remove(it) }
        segmentOverlays.value.forEach { map.overlays.remove(it) }
        route.value = null; start.value = null; end.value = null; segmentOverlays.value = emptyList()
        // On the very first pass (lastPointsKey still null), if the map was built with these same
        // non-empty points, the lines already on it are kept and not drawn twice.
        val alreadyDrawn = lastPointsKey.value == null && drawnPoints.value == geoPoints && geoPoints.isNotEmpty()
        if (!alreadyDrawn) {
            // Each non-null segment becomes one piece; with no segments the whole route is one
            // piece.
            val pieces = segments.filterNotNull().map { s -> s.points.map { GeoPoint(it.latitude, it.longitude) } }
                .ifEmpty { listOf(geoPoints) }
            // A polyline needs two points, so shorter pieces are dropped.
            val lines = pieces.filter { it.size >= 2 }.map { piece ->
                Polyline(map).apply {
                    setPoints(piece)
                    outlinePaint.color = routeColor
                    outlinePaint.strokeWidth = lineWidth
                    infoWindow = null
                }
            }
            lines.forEach { map.overlays.add(it) }
            // A single line is kept in routeOverlayRef and several in segmentOverlaysRef; both are
            // removed on the next change.
            if (lines.size == 1) route.value = lines.first() else segmentOverlays.value = lines
            if (geoPoints.isNotEmpty()) {
                start.value = endpointMarker(map, geoPoints.first(), "#22C55E", "起点").also { map.overlays.add(it) }
            }
            // While recording, or with only one point, no end marker is drawn.
            if (!isRecording && geoPoints.size > 1) {
                end.value = endpointMarker(map, geoPoints.last(), "#EF4444", "终点").also { map.overlays.add(it) }
            }
            // The first pass keeps the camera the map was built with.
            if (drawnPoints.value.isEmpty() && centerLat == null && lastPointsKey.value != null) fitRoute(map, geoPoints)
            drawnPoints.value = geoPoints
        }
        // Keys are stored even when drawing was skipped, so the same input is not checked again.
        lastPointsKey.typed<Any?>().value = points
        lastSegmentsKey.typed<Any?>().value = segments
    }

    // Text labels, each opening its note.
    if (lastLabelsKey.value != labels) {
        val labelMarkers = labelMarkersRef.typed<List<Marker>>()
        // Open bubbles are closed before their markers go, and the open-window reference is
        // cleared to match.
        labelMarkers.value.forEach { it.closeInfoWindow(); map.overlays.remove(it) }
        openInfoWindowRef.value = null
        // The callback runs when a label is opened; it closes any other open bubble and records
        // the new one, so only one note shows at a time.
        labelMarkers.value = addTextMarkers(
            map,
            labels.filterNotNull().map { MapTextMarker(it.latitude, it.longitude, it.label, it.detailText, it.colorHex) }
        ) { opened ->
            openInfoWindowRef.value?.takeIf { it != opened }?.closeInfoWindow()
            openInfoWindowRef.value = opened
        }
        lastLabelsKey.typed<Any?>().value = labels
    }

    // POIs held in poiOverlayState; with poiTypes given, only the listed types are drawn.
    val pois = (poiOverlayState.value as? List<*>)?.filterIsInstance<MapPOI>()
        ?.filter { poiTypes == null || it.poiType in poiTypes }.orEmpty()
    // A poiOverlayState holding anything but a list yields no POIs; a POI is kept only if its type
    // is a key of poiTypes, or always when poiTypes is null.
    if (lastPoiKey.value != pois) {
        // The marker map in poiMarkersRef is passed as the same mutable instance every time, along
        // with the screen density.
        addPoiMarkers(map, pois, map.resources.displayMetrics.density, poiMarkersRef.typed<MutableMap<String, Marker>>().value)
        lastPoiKey.typed<Any?>().value = pois
    }

    // The selected route point.
    if (lastSelectedIndex.value != selectedIndex) {
        val selected = selectedMarkerRef.typed<Marker?>()
        // The previous selection marker is removed first; an index of -1 or beyond the route
        // leaves no marker.
        selected.value?.let { map.overlays.remove(it) }
        // The selection is an amber circle with an empty title.
        selected.value = geoPoints.getOrNull(selectedIndex)?.let { point ->
            endpointMarker(map, point, "#F59E0B", "").also { map.overlays.add(it) }
        }
        lastSelectedIndex.typed<Any?>().value = selectedIndex
    }

    // Camera asked for by the caller, applied once per new value.
    val centerKey = if (centerLat != null && centerLon != null) centerLat to centerLon else null
    // Latitude and longitude are compared as one pair; a centre is applied only when it differs
    // from the last one applied, so panning by the user is not undone on each recomposition.
    if (centerKey != null && lastCenterKey.value != centerKey) {
        map.controller.setCenter(GeoPoint(centerKey.first, centerKey.second))
        lastCenterKey.typed<Any?>().value = centerKey
    }
    // Zoom follows the same rule: applied once per new value, ignored when null.
    if (zoom != null && lastZoomKey.value != zoom) {
        map.controller.setZoom(zoom.toDouble())
        lastZoomKey.typed<Any?>().value = zoom
    }
    // Both the container and the map are invalidated so the changed overlays are redrawn.
    container.invalidate()
    map.invalidate()
}

/** Runs a composable with the composer of a replayed call. */
@Suppress("UNCHECKED_CAST")
private fun replay(composer: Composer, changedFlags: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer, changedFlags)
}

/**
 * Runs RoutePreviewMap with the given composer; labels take their default empty list.
 */
internal fun composeRoutePreviewMap(
    points: List<GeoPointPayload>,
    isRecording: Boolean,
    livePoints: List<GeoPointPayload>?,
    selectedIndex: Int,
    highlightIndex: Int,
    title: String,
    showStart: Boolean,
    showEnd: Boolean,
    showCompass: Boolean,
    isDark: Boolean,
    modifier: Modifier,
    onSelect: (Int) -> Unit,
    onSingleTap: () -> Unit,
    onMapLongPress: (Double, Double) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int
) = replay(composer, changedFlags) {
    RoutePreviewMap(
        points, isRecording, livePoints, selectedIndex, highlightIndex, title, showStart, showEnd, showCompass,
        isDark, modifier, onSelect, onSingleTap, onMapLongPress
    )
}

/**
 * Runs RoutePreviewOverlays with segments and labels narrowed to their payload types and the
 * default line colour.
 */
internal fun composeRoutePreviewOverlays(
    points: List<GeoPointPayload>,
    initialLat: Double?,
    initialLon: Double?,
    initialZoom: Float?,
    selectedIndex: Int,
    isRecording: Boolean,
    onSelect: (Int) -> Unit,
    segments: List<*>,
    labels: List<*>,
    onSegmentClick: (Int) -> Unit,
    onLabelClick: (Int) -> Unit,
    onBackgroundTap: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int
) = replay(composer, changedFlags) {
    RoutePreviewOverlays(
        points, initialLat, initialLon, initialZoom, selectedIndex, isRecording,
        segments.filterIsInstance<RouteSegmentPayload>(), labels.filterIsInstance<SegmentLabelPayload>(),
        onBackgroundTap, modifier
    )
}

/**
 * Runs RoutePreviewOverlays with focusPoint, when given, overriding latitude and longitude as the
 * initial centre, a null selectedIndex becoming -1, and no labels.
 */
internal fun composeRoutePreviewTrack(
    points: List<GeoPointPayload>,
    isRecording: Boolean,
    segments: List<*>,
    onSingleTap: () -> Unit,
    onMapLongPress: (Double, Double) -> Unit,
    showStart: Boolean,
    showEnd: Boolean,
    latitude: Double,
    longitude: Double,
    selectedIndex: Int?,
    showCompass: Boolean,
    focusPoint: Pair<Double, Double>?,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int
) = replay(composer, changedFlags) {
    RoutePreviewOverlays(
        points, focusPoint?.first ?: latitude, focusPoint?.second ?: longitude, null, selectedIndex ?: -1, isRecording,
        segments.filterIsInstance<RouteSegmentPayload>(), emptyList(), onSingleTap
    )
}
