/*
 * Shows a downloaded ride track on a follow map, with overlaid controls for orientation,
 * keep-screen-on, recentering, POI filtering and navigation to route points through external map
 * apps. Track points feed a chain of remembered values: segments, then a segment cache, then
 * follow metrics that are recomputed for each new location. When the map reports its visible
 * bounding box, fetchVisiblePois records it and launches a POI fetch into followPois. That list is
 * filtered through PoiFilterPrefs on every recomposition before it goes back to the map. Follow,
 * tracking, heading and keep-screen-on state belong to the caller and change only through the
 * callbacks. Navigation runs as a chain of dialogs: target picker, then map app choice, then an
 * optional recording prompt, then a fallback when the map cannot be opened.
 */
package com.elnedex.ridediary.ui.screens

import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.ExploreOff
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.components.RouteFollowOverlayPanel
import com.elnedex.ridediary.ui.map.MapLayerPrefs
import com.elnedex.ridediary.ui.map.MapTextMarker
import com.elnedex.ridediary.ui.map.POIInfoBubble
import com.elnedex.ridediary.ui.map.PoiFilterPanel
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import com.elnedex.ridediary.ui.map.RouteFollowMap
import com.elnedex.ridediary.ui.map.sortedByTrackOrder
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appBorderSubtle
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.NavigationApp
import com.elnedex.ridediary.ui.utils.NavigationTarget
import com.elnedex.ridediary.ui.utils.buildRouteFollowSegments
import com.elnedex.ridediary.ui.utils.buildSegmentedRouteFollowCache
import com.elnedex.ridediary.ui.utils.calculateRouteFollowMetrics
import com.elnedex.ridediary.ui.utils.copyNavigationCoordinate
import com.elnedex.ridediary.ui.utils.distanceMeters
import com.elnedex.ridediary.ui.utils.openNavigationToPoint
import com.elnedex.ridediary.ui.utils.openSystemNavigationToPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox

/**
 * Hoisted state comes in as plain values and goes out through the onSet callbacks, so a toggle
 * here shows its new state only after the caller passes the changed value back in. showMetrics is
 * passed to the overlay panel as its location-permission flag. onStartRecording is called from two
 * places: the start-follow dialog and the record-and-navigate dialog.
 */
@Composable
fun RouteFollowScreen(
    track: LocalRideTrack,
    hasStartedFollow: Boolean,
    isCurrentlyRecording: Boolean,
    isFollowing: Boolean,
    showMetrics: Boolean,
    isHeadingUp: Boolean,
    keepScreenOn: Boolean,
    currentLocation: Location?,
    onSetHasStartedFollow: (Boolean) -> Unit,
    onSetIsTracking: (Boolean) -> Unit,
    onSetIsHeadingUp: (Boolean) -> Unit,
    onSetKeepScreenOn: (Boolean) -> Unit,
    onBack: () -> Unit,
    onStartRecording: () -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // A route needs at least two points before segments and metrics can be built from it. With
    // pointCount 0 or 1, the screen shows only an error card with a back button and returns early,
    // so none of the state, effects or POI loading below is set up.
    if (track.pointCount < 2) {
        // The error card is centred full screen and offers no action other than onBack.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = appSurface),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
                ) {
                    Text(
                        "路线点不足，暂无法跟随",
                        color = appTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        "这条已下载路线的数据不完整，请重新下载后再试。",
                        color = appTextSecondary,
                        fontSize = 13.sp,
                    )
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight),
                    ) { Text("返回") }
                }
            }
        }
        // Returning here skips every remember and LaunchedEffect below, so a short track never
        // creates an API client or starts a POI fetch.
        return
    }
    // Holds the transient orientation message. A non-null value shows a pill at the top right, and
    // the effect keyed on this value clears it after 3 seconds.
    var headingTip by remember { mutableStateOf<String?>(null) }
    // Works like headingTip, but for the keep-screen-on toggle. The two tips can be visible
    // together, stacked in one column.
    var keepScreenOnTip by remember { mutableStateOf<String?>(null) }
    // Each tap of the locate button increments this counter, and the new value reaches
    // RouteFollowMap as recenterCount. It is saveable, so the count survives configuration changes
    // such as rotation.
    var recenterCount by rememberSaveable { mutableStateOf(0) }
    val context = LocalContext.current
    // POI 相关
    val apiClient = remember(context) { RideDiaryApiClient(context) }
    // This scope is tied to this composition. Coroutines launched in it for POI fetches and votes
    // are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Holds the unfiltered POIs for the last fetched box. Type filtering happens later, when the
    // list is passed to the map, so changing the filter needs no refetch to hide types.
    val followPois = remember { mutableStateOf(listOf<MapPOI>()) }
    // The POI whose info bubble is open. Null hides the bubble; the bubble's dismiss, a map tap
    // and a filter change that hides its type each set it to null.
    val selectedFollowPoi = remember { mutableStateOf<MapPOI?>(null) }
    // Acts as a one-at-a-time guard for the vote and verify actions. Each handler sets it to true
    // before launching, and the launched function receives the same state object.
    val poiActionInProgress = remember { mutableStateOf(false) }
    var poiFilterExpanded by remember { mutableStateOf(false) }
    // Lets the visibleTypes effect tell its first run, at initial composition, apart from later
    // runs caused by a real filter change.
    val poiFilterInitialized = remember { mutableStateOf(false) }
    // Holds the most recent box reported by the map. The filter effect re-fetches for this box
    // when visible types change.
    val lastBbox = remember { mutableStateOf<BoundingBox?>(null) }

    // 确保 prefs 已加载（只加载一次）
    remember { PoiFilterPrefs.load(context) }
    remember { MapLayerPrefs.load(context) }
    // fetchVisiblePois assigns this the same box as lastBbox each time it runs.
    val lastVisibleBbox = remember { mutableStateOf<BoundingBox?>(null) }

    // Wraps fetchVisiblePois with this screen's states. The filter effect also calls it, so a
    // filter change and a map move go down the same fetch path.
    val onBboxChanged: (BoundingBox) -> Unit = { bbox ->
        fetchVisiblePois(apiClient, coroutineScope, lastVisibleBbox, lastBbox, followPois, selectedFollowPoi, bbox)
    }
    // Re-filter when visible types change
    val visibleTypes = PoiFilterPrefs.visibleTypes.value
    // On the first run this only marks the filter as initialised, so no extra fetch happens at
    // start-up. On later runs it closes the bubble if the selected POI's type has just been
    // hidden, then re-fetches for the last box. For example, hiding the type of the open POI sets
    // selectedFollowPoi to null, and lastBbox then triggers a new fetch.
    LaunchedEffect(visibleTypes) {
        if (poiFilterInitialized.value) {
            selectedFollowPoi.value
                ?.let { selected -> selectedFollowPoi.value = if (selected.poiType in PoiFilterPrefs.visibleTypes.value) selected else null }
            val bbox = lastBbox.value
            // If the map has not reported a box yet, there is nothing to reload; the first map
            // report will fetch anyway.
            if (bbox != null) onBboxChanged(bbox)
        } else {
            poiFilterInitialized.value = true
        }
    }
    // Saveable, so the start-follow question stays open across rotation. The navigation dialog
    // states below use plain remember and are lost on rotation.
    var showStartRecordingConfirm by rememberSaveable { mutableStateOf(false) }
    // The first dialog step after a target is chosen: a non-null value shows the map app chooser
    // for that target.
    var pendingNavigationTarget by remember { mutableStateOf<NavigationTarget?>(null) }
    // Set only when not recording. It pairs the target with the chosen app so the recording prompt
    // can open that app after the user answers.
    var pendingExternalNavigation by remember { mutableStateOf<PendingExternalNavigation?>(null) }
    // Set when openNavigationToPoint returns false. It shows the fallback dialog that offers the
    // system map or copying the coordinate.
    var navigationUnavailableDialog by remember { mutableStateOf<NavigationTarget?>(null) }
    // Filled by the map's onPointSelected. The 选点 picker button is enabled only while this is
    // non-null, and the overlay panels also receive it.
    var selectedNavigationPoint by remember { mutableStateOf<TrackPoint?>(null) }
    // Toggled from the filter panel and passed to the map as showFilter. It starts true and is
    // saveable.
    var showPois by rememberSaveable { mutableStateOf(true) }
    var showNavigationTargetPicker by remember { mutableStateOf(false) }
    // This is the same composition local as context above. It is used for the navigation and
    // clipboard helpers.
    val screenContext = LocalContext.current
    val configuration = LocalConfiguration.current
    // Landscape means the width is strictly greater than the height in dp, so a square screen
    // takes the portrait layout.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    val trackPoints = remember(track) { track.points }
    // Segments are rebuilt only when the point list instance changes, and trackPoints changes only
    // when track changes. That keeps segment building out of ordinary recompositions.
    val routeSegments = remember(trackPoints) { buildRouteFollowSegments(trackPoints) }
    // The cache depends only on the segments. Location updates therefore reuse it and recompute
    // just the metrics.
    val routeCache = remember(routeSegments) { buildSegmentedRouteFollowCache(routeSegments) }
    // Recomputed for each new Location object. With no location the metrics are null, and the
    // deviation check below treats null as 0.0. 150.0 is passed as the third argument of
    // calculateRouteFollowMetrics.
    val metrics = remember(currentLocation, routeCache) {
        currentLocation?.let { calculateRouteFollowMetrics(it, routeCache, 150.0) }
    }
    // The distance from the current location to the first track point, handed to the panels as the
    // green point distance. It is null when there is no location or the point list is empty.
    val startDistance = remember(currentLocation, track.points) {
        val start = track.points.firstOrNull()
        currentLocation?.let { location ->
            start?.let { point ->
                distanceMeters(location.latitude, location.longitude, point.latitude, point.longitude)
            }
        }
    }
    // The distance to the last track point, shown as the red point distance. It has the same null
    // cases as startDistance.
    val endDistance = remember(currentLocation, track.points) {
        val end = track.points.lastOrNull()
        currentLocation?.let { location ->
            end?.let { point ->
                distanceMeters(location.latitude, location.longitude, point.latitude, point.longitude)
            }
        }
    }
    // The first and last points are the targets of the green and red navigation actions. A null
    // value makes those actions do nothing.
    val startPoint = remember(track.points) { track.points.firstOrNull() }
    val endPoint = remember(track.points) { track.points.lastOrNull() }
    // Returns an empty list when annotations are disabled. Otherwise the annotations are ordered
    // along the track by sortedByTrackOrder and labelled 1-based in that order; for example, three
    // annotations become "1", "2" and "3". A blank body falls back to "标注" as the detail text. The
    // keys are only annotations and points.
    val trackMarkers = remember(track.annotations, track.points) {
        if (!track.annotationsEnabled) {
            emptyList()
        } else {
            track.annotations
                .sortedByTrackOrder(track.points, { it.latitude }, { it.longitude })
                .mapIndexed { index, annotation ->
                    MapTextMarker(
                        latitude = annotation.latitude,
                        longitude = annotation.longitude,
                        label = (index + 1).toString(),
                        detailText = annotation.body.ifBlank { "标注" },
                        colorHex = "#F59E0B",
                    )
                }
        }
    }
    // These colours are shared by the start-follow confirm and dismiss buttons and the
    // record-and-navigate button.
    val trackColors = ButtonDefaults.buttonColors(
        containerColor = appAccentCyan,
        contentColor = Color.White,
    )

    // 正在记录时直接打开外部地图，否则先询问是否开始记录
    fun prepareExternalNavigation(target: NavigationTarget, app: NavigationApp) {
        // While recording, the chosen map opens at once, and a false return brings up the
        // unavailable dialog. When not recording, nothing opens yet: the target and app are
        // stored, and the recording prompt further down decides whether onStartRecording runs
        // first.
        if (isCurrentlyRecording) {
            if (!openNavigationToPoint(screenContext, target.latitude, target.longitude, target.label, app)) {
                navigationUnavailableDialog = target
            }
        } else {
            pendingExternalNavigation = PendingExternalNavigation(target = target, app = app)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The heading comes from rememberFollowHeading for the current location and is passed to
        // the map alongside isHeadingUp.
        val heading = rememberFollowHeading(screenContext, currentLocation)
        // A deviation above 100 m counts as off-route; 120 m gives true, and exactly 100 m gives
        // false. Without metrics the fallback 0.0 gives false. The same 100.0 is passed to the
        // panels as deviationThresholdMeters.
        val isDeviating = (metrics?.deviationMeters ?: 0.0) > 100.0
        // The map gets the filtered POIs, the numbered annotation markers and the bbox callback
        // that drives POI loading. onMapTap returns whether the tap was consumed by this screen.
        RouteFollowMap(
            points = trackPoints,
            segments = routeSegments,
            location = currentLocation,
            isDeviating = isDeviating,
            isFollowing = isFollowing,
            recenterCount = recenterCount,
            isHeadingUp = isHeadingUp,
            heading = heading,
            selectedPoint = selectedNavigationPoint,
            onPointSelected = { selectedNavigationPoint = it },
            pois = PoiFilterPrefs.filter(followPois.value),
            markers = trackMarkers,
            showFilter = showPois,
            onBboxChanged = onBboxChanged,
            onPoiSelected = { selectedFollowPoi.value = it },
            onMapTap = {
                if (poiFilterExpanded) {
                    // An open filter panel is closed first, so the tap does not also close the POI
                    // bubble. A second tap is needed for that.
                    poiFilterExpanded = false
                    true // consumed: closed the filter
                } else if (selectedFollowPoi.value != null) {
                    // Closing the bubble also consumes the tap. Only when neither overlay is open
                    // does false go back to the map.
                    selectedFollowPoi.value = null
                    true // consumed: closed the bubble
                } else false
            },
            modifier = Modifier.fillMaxSize(),
        )

        // ---- POI 信息气泡 ----
        selectedFollowPoi.value?.let { poi ->
            POIInfoBubble(
                poi = poi,
                baseUrl = apiClient.baseUrl,
                onDismiss = { selectedFollowPoi.value = null },
                onVoteHelpful = {
                    if (!poiActionInProgress.value) {
                        // The flag is set synchronously before launching, so a second tap in the
                        // same moment sees true and is ignored.
                        poiActionInProgress.value = true
                        coroutineScope.launch { routeFollowScreenVote(apiClient, poi, context, selectedFollowPoi, followPois, poiActionInProgress) }
                    }
                },
                onVoteUnhelpful = {
                    if (!poiActionInProgress.value) {
                        poiActionInProgress.value = true
                        // The unhelpful vote receives the same states as the helpful vote:
                        // selection, list and progress flag.
                        coroutineScope.launch { voteUnhelpfulPoi(apiClient, poi, context, selectedFollowPoi, followPois, poiActionInProgress) }
                    }
                },
                onVerify = {
                    if (!poiActionInProgress.value) {
                        poiActionInProgress.value = true
                        // Verification gets no followPois state, only the selection and the
                        // progress flag.
                        coroutineScope.launch { verifyPoiRecorded(apiClient, poi, context, selectedFollowPoi, poiActionInProgress) }
                    }
                },
                modifier = Modifier.align(Alignment.TopCenter).padding(start = 8.dp, top = 44.dp, end = 8.dp),
            )
        }

        // The size and shape are shared by every round icon button on this screen.
        val btnSize = 38.dp
        val btnShape = RoundedCornerShape(19.dp)
        // In landscape the right-hand top buttons shift 100 dp left, away from the right edge
        // where the landscape overlay panel sits.
        val rightShift = if (isLandscape) (-100).dp else 0.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(start = 10.dp, top = 2.dp, end = 10.dp).offset(y = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This back button calls the same onBack as the error card. It holds no state of its
            // own.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = appSurfaceElevated.copy(alpha = 0.92f),
                ),
            ) {
                Text("返回")
            }
            // With the weighted spacers, the top-right buttons stay at the end of the row. In
            // portrait the disclaimer is centred between two equal spacers.
            Spacer(modifier = Modifier.weight(1f))
            // The disclaimer appears only in portrait. It is capped at one line with an ellipsis.
            if (!isLandscape) {
                Text(
                    text = "路线仅供参考，请以实际路况为准",
                    modifier = Modifier
                        .background(appSurface.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = appTextPrimary.copy(alpha = 0.8f),
                    fontSize = 10.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.weight(1f))
            }

            // The next value is derived from the keepScreenOn parameter, not from local state, and
            // then reported up. The window flag itself is applied by the effect keyed on
            // keepScreenOn once the caller passes the new value back.
            OutlinedButton(
                onClick = {
                    val next = !keepScreenOn
                    onSetKeepScreenOn(next)
                    keepScreenOnTip = if (next) "屏幕常亮" else "自动息屏"
                },
                modifier = Modifier.size(btnSize).offset(x = rightShift, y = 0.dp),
                shape = btnShape,
                colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
                border = BorderStroke(1.dp, appBorderSubtle),
                contentPadding = PaddingValues(0.dp),
            ) {
                // The icon, description and tint all follow the current parameter: an open lock
                // and green when the screen stays on.
                Icon(
                    imageVector = if (keepScreenOn) Icons.Rounded.LockOpen else Icons.Rounded.Lock,
                    contentDescription = if (keepScreenOn) "屏幕常亮" else "自动息屏",
                    modifier = Modifier.size(18.dp),
                    tint = if (keepScreenOn) appAccentGreen else appTextSecondary,
                )
            }
            Spacer(modifier = Modifier.width(6.dp))
            // The next orientation comes from isHeadingUp and is reported up. The tip text gives
            // feedback straight away, even before the parent recomposes this screen.
            OutlinedButton(
                onClick = {
                    val next = !isHeadingUp
                    onSetIsHeadingUp(next)
                    headingTip = if (next) "行驶方向朝上" else "北朝上"
                },
                modifier = Modifier.size(btnSize).offset(x = rightShift, y = 0.dp),
                shape = btnShape,
                colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
                border = BorderStroke(1.dp, appBorderSubtle),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = if (isHeadingUp) Icons.Rounded.Explore else Icons.Rounded.ExploreOff,
                    contentDescription = if (isHeadingUp) "行驶方向朝上" else "北朝上",
                    modifier = Modifier.size(18.dp),
                    tint = if (isHeadingUp) appAccentGreen else appTextSecondary,
                )
            }
        }

        // The tip column is drawn only while at least one tip is set. Each tip renders
        // independently.
        if (headingTip != null || keepScreenOnTip != null) {
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 50.dp, end = 10.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    headingTip?.let { tip ->
                        Text(
                            text = tip,
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(999.dp))
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    keepScreenOnTip?.let { tip ->
                        Text(
                            text = tip,
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(999.dp))
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // Keyed on the tip text, so a new text cancels the running delay and starts another 3 s.
        // For example, two toggles 1 s apart go from "行驶方向朝上" to "北朝上", and the tip hides 3 s
        // after the second tap.
        LaunchedEffect(headingTip) {
            if (headingTip != null) {
                delay(3000)
                headingTip = null
            }
        }

        // Follows the same timing rule as the heading tip, run as a separate effect so the two
        // timers do not interfere.
        LaunchedEffect(keepScreenOnTip) {
            if (keepScreenOnTip != null) {
                delay(3000)
                keepScreenOnTip = null
            }
        }

        val view = LocalView.current
        // Runs at first composition and on each change of keepScreenOn. It copies the value into
        // the hosting view's keepScreenOn flag.
        LaunchedEffect(keepScreenOn) {
            view.keepScreenOn = keepScreenOn
        }

        // Landscape puts an 83 dp wide panel on the right edge with hasRoute = true. Portrait puts
        // a full-width panel at the bottom with hasRoute = false. Both panels get the same
        // metrics, distances and navigation callbacks.
        if (isLandscape) {
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd)
                    .offset { IntOffset(-20, 15) }
                    .padding(top = 4.dp, end = 4.dp, bottom = 2.dp)
                    .widthIn(min = 83.dp, max = 83.dp)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // onStartFollow only opens the confirm dialog; following starts from that dialog's
                // buttons. In this layout onStop clears tracking and started-follow, then calls
                // onSetKeepScreenOn(false).
                RouteFollowOverlayPanel(
                    hasRoute = true,
                    hasStartedFollow = hasStartedFollow,
                    isTracking = isFollowing,
                    hasLocationPermission = showMetrics,
                    metrics = metrics,
                    location = currentLocation,
                    deviationThresholdMeters = 100.0,
                    distanceToGreenPoint = startDistance,
                    distanceToRedPoint = endDistance,
                    onNavigateToGreen = { startPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "绿点") } },
                    onNavigateToRed = { endPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "红点") } },
                    point = selectedNavigationPoint,
                    onNavigateToSelected = { selectedNavigationPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "选择的地点") } },
                    onNavigate = { showNavigationTargetPicker = true },
                    onRequestPermission = onRequestPermission,
                    onOpenSettings = onOpenSettings,
                    onStartFollow = { showStartRecordingConfirm = true },
                    onPause = { onSetIsTracking(false) },
                    onResume = { onSetIsTracking(true) },
                    onStop = {
                        onSetIsTracking(false)
                        onSetHasStartedFollow(false)
                        onSetKeepScreenOn(false)
                    },
                )
            }
        } else {
            // The portrait panel is anchored at the bottom. The bottom paddings of the floating
            // buttons below are chosen to sit above it.
            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(appSurface.copy(alpha = 0.96f))
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    // In this layout onStop clears tracking and then started-follow.
                    RouteFollowOverlayPanel(
                        hasRoute = false,
                        hasStartedFollow = hasStartedFollow,
                        isTracking = isFollowing,
                        hasLocationPermission = showMetrics,
                        metrics = metrics,
                        location = currentLocation,
                        deviationThresholdMeters = 100.0,
                        distanceToGreenPoint = startDistance,
                        distanceToRedPoint = endDistance,
                        onNavigateToGreen = { startPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "绿点") } },
                        onNavigateToRed = { endPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "红点") } },
                        point = selectedNavigationPoint,
                        onNavigateToSelected = { selectedNavigationPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "选择的地点") } },
                        onNavigate = { showNavigationTargetPicker = true },
                        onRequestPermission = onRequestPermission,
                        onOpenSettings = onOpenSettings,
                        onStartFollow = { showStartRecordingConfirm = true },
                        onPause = { onSetIsTracking(false) },
                        onResume = { onSetIsTracking(true) },
                        onStop = { onSetIsTracking(false); onSetHasStartedFollow(false) },
                    )
                }
            }
        }

        // Opens the same target picker as the panels' onNavigate. Portrait uses 131 dp of bottom
        // padding against 21 dp in landscape.
        OutlinedButton(
            onClick = { showNavigationTargetPicker = true },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 12.dp, bottom = if (isLandscape) 21.dp else 131.dp)
                .size(btnSize),
            shape = btnShape,
            colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
            border = BorderStroke(1.dp, appBorderSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            Icon(
                imageVector = Icons.Rounded.Navigation,
                contentDescription = "导航",
                modifier = Modifier.size(18.dp),
                tint = appTextPrimary,
            )
        }

        // Only bumps recenterCount. The tint comes from gpsSignalColor with the location's
        // accuracy, which is null when there is no fix.
        OutlinedButton(
            onClick = { recenterCount += 1 },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = if (isLandscape) 100.dp else 10.dp,
                    bottom = if (isLandscape) 12.dp else 108.dp,
                )
                .size(btnSize),
            shape = btnShape,
            colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
            border = BorderStroke(1.dp, appBorderSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            // 图标颜色表示 GPS 信号强度
            Icon(
                imageVector = Icons.Rounded.MyLocation,
                contentDescription = "定位",
                modifier = Modifier.size(18.dp),
                tint = gpsSignalColor(currentLocation?.accuracy),
            )
        }

        // Toggles the filter panel. A map tap can also close it, through onMapTap.
        OutlinedButton(
            onClick = { poiFilterExpanded = !poiFilterExpanded },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = if (isLandscape) 100.dp else 10.dp,
                    bottom = if (isLandscape) 58.dp else 154.dp,
                )
                .size(btnSize),
            shape = btnShape,
            colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
            border = BorderStroke(1.dp, appBorderSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            Icon(
                imageVector = Icons.Rounded.FilterList,
                contentDescription = "筛选",
                modifier = Modifier.size(18.dp),
                tint = appTextPrimary,
            )
        }

        if (poiFilterExpanded) {
            // The arguments are positional: close callback, placement modifier, true, the current
            // showPois and its toggle. In landscape the panel sits left of the buttons, at end 146
            // dp.
            PoiFilterPanel(
                { poiFilterExpanded = false },
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = if (isLandscape) 146.dp else 10.dp,
                        bottom = if (isLandscape) 12.dp else 200.dp,
                    ),
                true,
                showPois,
                { showPois = !showPois },
            )
        }

        // Both buttons start following by setting started-follow and then tracking to true. The
        // confirm button also calls onStartRecording, but only when no recording is running, so an
        // active recording is not started twice.
        if (showStartRecordingConfirm) {
            AlertDialog(
                onDismissRequest = { showStartRecordingConfirm = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showStartRecordingConfirm = false
                            if (!isCurrentlyRecording) {
                                onStartRecording()
                            }
                            onSetHasStartedFollow(true)
                            onSetIsTracking(true)
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                        colors = trackColors,
                    ) { Text("记录并跟随") }
                },
                dismissButton = {
                    Button(
                        onClick = {
                            showStartRecordingConfirm = false
                            onSetHasStartedFollow(true)
                            onSetIsTracking(true)
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                        colors = trackColors,
                    ) { Text("仅跟随") }
                },
                title = { Text("开始跟随") },
                text = { Text("是否同时开始记录本次骑行？") },
                containerColor = appSurface,
            )
        }

        // Each button closes the picker before setting a target. If startPoint or endPoint is
        // null, the picker closes and no chooser follows. 选点 stays disabled until a point is
        // selected on the map.
        if (showNavigationTargetPicker) {
            AlertDialog(
                onDismissRequest = { showNavigationTargetPicker = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showNavigationTargetPicker = false }) { Text("取消") }
                },
                title = { Text("选择导航目标") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "如果您离路线较远，可以先导航到路线附近再开始跟随。支持导航到路线的起点(绿点)、终点(红点)，也可在路线上点选任意位置导航到选点位置。",
                            color = appTextSecondary,
                            fontSize = 13.sp,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = {
                                    showNavigationTargetPicker = false
                                    startPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "绿点") }
                                },
                                modifier = Modifier.weight(1f).height(40.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = appAccentGreen,
                                    contentColor = Color.White,
                                ),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) { Text("绿点") }
                            Button(
                                onClick = {
                                    showNavigationTargetPicker = false
                                    endPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "红点") }
                                },
                                modifier = Modifier.weight(1f).height(40.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = appAccentRed,
                                    contentColor = Color.White,
                                ),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) { Text("红点") }
                            Button(
                                onClick = {
                                    showNavigationTargetPicker = false
                                    selectedNavigationPoint?.let { pendingNavigationTarget = NavigationTarget(it.latitude, it.longitude, "选择的地点") }
                                },
                                modifier = Modifier.weight(1f).height(40.dp),
                                enabled = selectedNavigationPoint != null,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = appAccentWarning,
                                    contentColor = Color.White,
                                    disabledContainerColor = appTextSecondary.copy(alpha = 0.3f),
                                    disabledContentColor = appTextSecondary,
                                ),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) { Text("选点") }
                        }
                    }
                },
                containerColor = appSurface,
            )
        }

        // Each app button hands the target and app to prepareExternalNavigation and then clears
        // pendingNavigationTarget. That closes this chooser even when the next step opens another
        // dialog.
        pendingNavigationTarget?.let { navTarget ->
            AlertDialog(
                onDismissRequest = { pendingNavigationTarget = null },
                confirmButton = {},
                dismissButton = {
                    TextButton(
                        onClick = { pendingNavigationTarget = null },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    ) { Text("取消") }
                },
                title = { Text("选择地图应用") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                        Text(
                            "请选择要打开的外部地图应用。系统会按该地图的坐标系发起导航。",
                            fontSize = 13.sp,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(appColumnSpacing),
                        ) {
                            TextButton(
                                onClick = {
                                    prepareExternalNavigation(navTarget, NavigationApp.AMap)
                                    pendingNavigationTarget = null
                                },
                                modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight),
                            ) { Text("高德地图") }
                            TextButton(
                                onClick = {
                                    prepareExternalNavigation(navTarget, NavigationApp.Baidu)
                                    pendingNavigationTarget = null
                                },
                                modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight),
                            ) { Text("百度地图") }
                            TextButton(
                                onClick = {
                                    prepareExternalNavigation(navTarget, NavigationApp.Tencent)
                                    pendingNavigationTarget = null
                                },
                                modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight),
                            ) { Text("腾讯地图") }
                        }
                    }
                },
                containerColor = appSurface,
            )
        }

        // Both buttons clear the prompt before acting. The confirm button starts recording and
        // then opens the map. The dismiss button opens the map without recording. Either way, a
        // false return from openNavigationToPoint leads to the fallback dialog.
        pendingExternalNavigation?.let { externalNavigation ->
            AlertDialog(
                onDismissRequest = { pendingExternalNavigation = null },
                confirmButton = {
                    Button(
                        onClick = {
                            pendingExternalNavigation = null
                            onStartRecording()
                            val target = externalNavigation.target
                            if (!openNavigationToPoint(screenContext, target.latitude, target.longitude, target.label, externalNavigation.app)) {
                                navigationUnavailableDialog = target
                            }
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                        colors = trackColors,
                    ) { Text("记录并导航") }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            pendingExternalNavigation = null
                            val target = externalNavigation.target
                            if (!openNavigationToPoint(screenContext, target.latitude, target.longitude, target.label, externalNavigation.app)) {
                                navigationUnavailableDialog = target
                            }
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    ) { Text("仅导航") }
                },
                title = {
                    Text(
                        "导航到" + externalNavigation.target.label,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                },
                text = { Text("当前未在记录，是否在导航前开始记录？") },
                containerColor = appSurface,
            )
        }

        // The system map is tried first, and if it cannot be opened the coordinate is copied
        // instead. So the confirm button always ends with the map open or the coordinate copied,
        // and the dialog closes in both cases.
        navigationUnavailableDialog?.let { unavailableTarget ->
            AlertDialog(
                onDismissRequest = { navigationUnavailableDialog = null },
                confirmButton = {
                    Button(
                        onClick = {
                            if (!openSystemNavigationToPoint(screenContext, unavailableTarget)) {
                                copyNavigationCoordinate(screenContext, unavailableTarget)
                            }
                            navigationUnavailableDialog = null
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    ) { Text("系统地图") }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = {
                            copyNavigationCoordinate(screenContext, unavailableTarget)
                            navigationUnavailableDialog = null
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    ) { Text("复制坐标") }
                },
                title = { Text("无法打开地图") },
                text = {
                    Text(
                        "无法打开所选地图，可改用系统地图定位到" + unavailableTarget.label + "，或复制坐标后手动搜索。",
                        fontSize = 13.sp,
                    )
                },
                containerColor = appSurface,
            )
        }
    }
}

// Keeps each visible box of the follow map, also as the box the filter reloads with, and fetches
// its POIs through fetchPoisInBbox.
private fun fetchVisiblePois(
    apiClient: RideDiaryApiClient,
    scope: CoroutineScope,
    lastVisibleBbox: MutableState<BoundingBox?>,
    lastBbox: MutableState<BoundingBox?>,
    followPois: MutableState<List<MapPOI>>,
    selectedFollowPoi: MutableState<MapPOI?>,
    bbox: BoundingBox,
) {
    // Both states take the same box. Only lastBbox is read by the filter effect on this screen.
    lastVisibleBbox.value = bbox
    lastBbox.value = bbox
    // Each call launches a separate fetch in the screen's scope and does not cancel earlier
    // launches, so quick map moves can leave several fetches running at once. All of them are
    // cancelled when the scope ends.
    scope.launch { fetchPoisInBbox(apiClient, bbox, followPois, selectedFollowPoi) }
}
