/*
 * Hosts an osmdroid map in Compose and keeps POI markers in step with the visible area. Scrolls,
 * zooms and filter changes all go through fetchBox, which cancels the previous request so only the
 * latest bounding box is loaded into pois. The AndroidView update step then redraws markers from
 * the filtered list. Taps, long presses and filter toggles arrive through MapEventsHandler and
 * only flip remembered state, which decides which card or dialog is composed. POI actions run in
 * the screen's coroutine scope and receive the same state holders and map reference to update when
 * they finish.
 */
package com.elnedex.ridediary.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.POIDetailCard
import com.elnedex.ridediary.ui.map.PoiFilterPanel
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import com.elnedex.ridediary.ui.map.RoutePreviewMapDisposeEffect
import com.elnedex.ridediary.ui.map.addPoiMarkers
import com.elnedex.ridediary.ui.map.mapLifecycleObserver
import com.elnedex.ridediary.ui.map.newOsmMapView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * The POI map: POIs in view are fetched as the map moves or the filter changes and drawn by type,
 * filtered by the visible types; the filter panel, a locate button and back. A long press opens
 * the report dialog for that point. A tapped POI shows its card, with votes, verification ("我也拍到了" opens the
 * verify dialog, "我来过" verifies at once) and correction. [onClose] closes the map (back button
 * and back press); [onBack] is the credit refresh that the POI handlers run as `onRefreshCredits`.
 */
@Composable
fun POIMapScreen(
    onClose: () -> Unit,
    onBack: () -> Unit,
) {
    // The map is created in AndroidView's factory, and mapViewRef is how the rest of the screen
    // reaches it.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One API client per context, reused across recompositions.
    val client = remember(context) { RideDiaryApiClient(context) }
    val scope = rememberCoroutineScope()
    // Loads the saved filter once on entry. The result is not kept; PoiFilterPrefs holds it for
    // visibleTypes and filter below.
    remember { PoiFilterPrefs.load(context) }
    val pois = remember { mutableStateOf<List<MapPOI>>(emptyList()) }
    val selectedPoi = remember { mutableStateOf<MapPOI?>(null) }
    val showFilter = remember { mutableStateOf(false) }
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    // A plain map rather than state, so marker changes do not trigger recomposition. It persists
    // across update calls because it is remembered.
    val poiMarkers = remember { mutableMapOf<String, Marker>() }
    // Holds the running fetch so the next one can cancel it.
    val fetchJob = remember { mutableStateOf<Job?>(null) }
    // A long press picks the point of a new report; a tap clears the selection and the pending point.
    val pendingReportLocation = remember { mutableStateOf<GeoPoint?>(null) }
    // The dialog flags and the reporting and verifying busy flags are read by the dialogs and
    // written both here and by the suspend handlers they are passed to.
    val showReportDialog = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val showVerifyDialog = remember { mutableStateOf(false) }
    val showCorrectionDialog = remember { mutableStateOf(false) }
    // Held in state so MapEventsHandler reads the current callback. A long press stores the point
    // and then opens the report dialog.
    val onLongPressRef = remember {
        mutableStateOf<((GeoPoint) -> Unit)?>({ point -> pendingReportLocation.value = point; showReportDialog.value = true })
    }
    // System back closes the map, the same as the on-screen back button.
    BackHandler(onBack = onClose)
    // Each fetch replaces the pending one, so only the last box is loaded.
    val fetchBox = { box: BoundingBox ->
        fetchJob.value?.cancel()
        fetchJob.value = scope.launch { poiFetchSuspend(client, box, pois) }
    }
    // A filter change reloads the shown box, as fetches ask only for the visible types; entering skips it.
    val filterInitialized = remember { mutableStateOf(false) }
    // Keyed on the visible types, so it re-runs on every filter change. The first run only marks
    // the filter as initialized; the map's own scroll and zoom events load the first box.
    LaunchedEffect(PoiFilterPrefs.visibleTypes.value) {
        val map = mapViewRef.value
        // If the map does not exist yet on the first run, it is still marked initialized, so later
        // filter changes will fetch once the map exists.
        if (!filterInitialized.value || map == null) { filterInitialized.value = true; return@LaunchedEffect }
        fetchBox(map.boundingBox)
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                newOsmMapView(ctx).apply {
                    // Starts at zoom 12, centred on the last known fix when one is available.
                    controller.setZoom(12.0)
                    lastKnownPoint(ctx)?.let { controller.setCenter(it) }
                    // Scroll and zoom share one handler, so any viewport change refetches the new
                    // bounding box. It returns false.
                    addMapListener(object : MapListener {
                        override fun onScroll(event: ScrollEvent?): Boolean = fetch()
                        override fun onZoom(event: ZoomEvent?): Boolean = fetch()
                        private fun fetch(): Boolean {
                            fetchBox(boundingBox)
                            return false
                        }
                    })
                    // Added at index 0, below every marker overlay. osmdroid hands touches to the
                    // topmost overlays first, so taps on markers reach them before this handler.
                    overlays.add(0, MapEventsOverlay(MapEventsHandler(selectedPoi, pendingReportLocation, showFilter, onLongPressRef)))
                    // Stores the map only after it is fully configured.
                    mapViewRef.value = this
                }
            },
            update = { map ->
                addPoiMarkers(map, PoiFilterPrefs.filter(pois.value), map.resources.displayMetrics.density, poiMarkers) {
                    selectedPoi.value = it
                }
                map.invalidate()
            },
            modifier = Modifier.fillMaxSize(),
        )
        // One dark translucent style shared by all overlay buttons.
        val buttonColors = ButtonDefaults.buttonColors(containerColor = Color(0xCC111827))
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            Button(onClick = onClose, colors = buttonColors, content = POIMapScreenLambdas.lambda1)
            Button(
                onClick = { showFilter.value = !showFilter.value },
                colors = buttonColors,
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("筛选", color = Color.White) }
        }
        // Animates to the last known fix. Nothing happens without location permission or a stored
        // fix.
        Button(
            onClick = { lastKnownPoint(context)?.let { mapViewRef.value?.controller?.animateTo(it) } },
            colors = buttonColors,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            content = POIMapScreenLambdas.lambda2,
        )
        // The card and both dialogs are composed only while a POI is selected, so clearing the
        // selection also removes any open verify or correction dialog.
        selectedPoi.value?.let { poi ->
            POIDetailCard(
                poi = poi,
                baseUrl = client.baseUrl,
                onDismiss = { selectedPoi.value = null },
                onAlsoCaptured = {
                    if (poi.poiType == "camera") {
                        showVerifyDialog.value = true
                    } else {
                        verifying.value = true
                        scope.launch { verifyPoiAndRefresh(client, poi, context, onBack, selectedPoi, mapViewRef, pois, verifying) }
                    }
                },
                onReportError = { showCorrectionDialog.value = true },
                onVoteHelpful = {
                    verifying.value = true
                    scope.launch { voteHelpfulSuspend(client, poi, context, onBack, selectedPoi, pois, verifying) }
                },
                onVoteUnhelpful = {
                    verifying.value = true
                    scope.launch { voteUnhelpfulSuspend(client, poi, context, selectedPoi, pois, verifying) }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            if (showVerifyDialog.value) {
                // The dialog stays open while submitting, with verifying shown as its busy state.
                // The submission receives showVerifyDialog so it can close the dialog itself.
                POIVerifyDialog(submitting = verifying.value, onDismiss = { showVerifyDialog.value = false }) { uris, note ->
                    verifying.value = true
                    scope.launch {
                        verifyPoiSubmission(uris, client, poi, note, context, onBack, showVerifyDialog, selectedPoi, mapViewRef, pois, verifying)
                    }
                }
            }
            if (showCorrectionDialog.value) {
                // This dialog closes before the upload starts. Submission gets no busy flag and
                // only the selection to clear.
                POICorrectionDialog(poi, onDismiss = { showCorrectionDialog.value = false }) { errorTypes, description, photoUris, correctedFields ->
                    showCorrectionDialog.value = false
                    scope.launch {
                        submitPoiCorrection(photoUris, correctedFields, client, poi, errorTypes, description, context, onBack, selectedPoi)
                    }
                }
            }
        }
        // Copied into a non-null local so the submit lambda captures the point even if
        // pendingReportLocation is cleared later.
        val reportLocation = pendingReportLocation.value
        if (showReportDialog.value && reportLocation != null) {
            // Shown only when a long press has stored a point. Dismissing also drops that point,
            // so the next long press starts fresh.
            POIReportDialog(
                submitting = reporting.value,
                onDismiss = { showReportDialog.value = false; pendingReportLocation.value = null },
            ) { poiType, city, roadName, direction, description, cameraType, restrictionType, roadLevel, photoUris ->
                reporting.value = true
                scope.launch {
                    reportPoiAndRefresh(
                        photoUris, poiType, client, reportLocation, city, description, context, onBack, cameraType,
                        restrictionType, roadLevel, roadName, direction, showReportDialog, pendingReportLocation,
                        mapViewRef, pois, reporting,
                    )
                }
            }
        }
        if (showFilter.value) {
            // Anchored top-right below the button row. Filter changes reach the map through the
            // visibleTypes effect above.
            PoiFilterPanel(
                onDismiss = { showFilter.value = false },
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 8.dp),
            )
        }
    }
    // The observer forwards lifecycle events to the map through mapViewRef.
    // RoutePreviewMapDisposeEffect's result serves as this effect's cleanup.
    DisposableEffect(lifecycleOwner) {
        val observer = mapLifecycleObserver(mapViewRef)
        lifecycleOwner.lifecycle.addObserver(observer)
        RoutePreviewMapDisposeEffect(lifecycleOwner, observer, mapViewRef)
    }
}

/** The last fix any provider holds, when location is permitted. */
private fun lastKnownPoint(context: Context): GeoPoint? {
    // Without fine location permission it returns null, so coarse permission alone gives no
    // centre.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only enabled providers are asked, in the order they are listed. The first that has any
    // stored fix wins, even if another provider's fix is newer.
    return manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        ?.let { GeoPoint(it.latitude, it.longitude) }
}
