/*
 * Renders the ride-recording screen: a full-screen live map of the current track with the device
 * heading and filtered POIs, overlay buttons, and a control panel that sits at the bottom in
 * portrait and on the right in landscape. RecordScreen keeps only screen-local state in remembered
 * holders and reports recording actions upward through its callbacks, so the caller owns the track
 * itself. Map viewport changes flow into onVisibleBboxChanged, which stores the box and starts a
 * POI fetch, and the POI filter effect replays the last box. Stopping goes through a confirmation
 * dialog whose two-second press-and-hold decides between saving and discarding. The top-level
 * functions after the composables take state holders as arguments, so they can read and write
 * screen state outside composition, including from the POI network coroutines.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elnedex.ridediary.location.DeviceHeadingProvider
import com.elnedex.ridediary.location.effectiveDisplayHeading
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.components.Notice
import com.elnedex.ridediary.ui.components.RecordMiniStat
import com.elnedex.ridediary.ui.components.RecordMiniStatValueOnly
import com.elnedex.ridediary.ui.map.LiveTrackMapOsMdroid
import com.elnedex.ridediary.ui.map.MapLayerPrefs
import com.elnedex.ridediary.ui.map.POIInfoBubble
import com.elnedex.ridediary.ui.map.PoiFilterPanel
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import com.elnedex.ridediary.ui.map.PoiTypeCatalog
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appBorderSubtle
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.currentAltitudeText
import com.elnedex.ridediary.ui.utils.currentSpeedText
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.formatRecordingDuration
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
@Composable
fun RecordScreen(
    uiState: RideDiaryUiState,
    track: LocalRideTrack? = null,
    onRefreshLocation: () -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onStartRecording: () -> Unit,
    onPauseRecording: () -> Unit,
    onResumeRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onDiscardRecording: () -> Unit,
    onVoicePromptIntervalChanged: (Long) -> Unit,
    onAddTextAnnotation: (String, Double, Double) -> Unit,
) {
    // An explicitly passed track wins over the one in uiState; every derived flag below, and the
    // stop/discard decision, reads from this value.
    val currentTrack = track ?: uiState.currentRecordingTrack
    val configuration = LocalConfiguration.current
    // Landscape only when width strictly exceeds height; a square window counts as portrait.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    // Portrait screens of 700 dp height or less are treated as compact; the flag reaches
    // RecordOverlayPanel as showDimmed, which drops the stat gap to 0 dp and emphasises the stat
    // cards.
    val isCompactPortrait = configuration.screenHeightDp <= 700
    val isRecording = currentTrack?.isRecording == true
    val isPaused = currentTrack?.isPaused == true
    // True only while recording and not paused; the map gets it as followDuringRecording, so
    // following stops during a pause.
    val recording = isRecording && !isPaused
    val voicePromptIntervalMinutes = uiState.recordingVoicePromptIntervalMinutes
    // Plain remember, so a configuration change starts again with the screen-on flag off; the
    // effect below copies it to the view.
    var keepScreenOn by remember { mutableStateOf(false) }
    val view = LocalView.current
    var tipText by remember { mutableStateOf<String?>(null) }
    // Counts taps on the screen-on button; it keys the auto-hide effect, so each tap restarts the
    // three-second timer even when the tip text is unchanged.
    var tapCount by remember { mutableStateOf(0) }
    // Set by the map through onShowTip and shown as the notice at the end of the control panel.
    var statusText by remember { mutableStateOf<String?>(null) }
    // Saveable, so an open stop dialog survives rotation; a hold in progress does not, since
    // holdStartMs is plain remember.
    var pendingStopConfirm by rememberSaveable { mutableStateOf(false) }
    // Time of the current press on the stop/discard area in milliseconds; 0 means no press, and
    // the countdown effect treats any value <= 0 as idle.
    var holdStartMs by remember { mutableStateOf(0L) }
    // Seconds shown while holding; it counts 2, then 1, and returns to 2 whenever the hold ends.
    var countdownSec by remember { mutableStateOf(2) }
    var showAnnotationDialog by rememberSaveable { mutableStateOf(false) }
    var annotationText by rememberSaveable { mutableStateOf("") }
    // Counter passed to the map as recenterRequest; it only grows, so every request produces a new
    // value.
    var recenterRequest by rememberSaveable { mutableStateOf(0) }
    // Guards the one automatic recenter per track; cleared when the track id changes.
    var didAutoRecenterOnLocation by rememberSaveable { mutableStateOf(false) }
    // Last non-null heading seen, used when the current heading is missing so the map orientation
    // does not jump back.
    var lastKnownHeading by remember { mutableStateOf<Float?>(null) }
    val context = LocalContext.current
    // One heading provider per context; started and stopped by the lifecycle effect further down.
    val provider = remember(context) { DeviceHeadingProvider(context) }
    var headingDegrees by remember { mutableStateOf<Float?>(null) }
    // Created once for the screen; besides the POI calls, its baseUrl is handed to the POI bubble.
    val client = remember { RideDiaryApiClient(context) }
    val coroutineScope = rememberCoroutineScope()
    // These three holders stay MutableState objects rather than delegated vars because they are
    // handed to the top-level POI functions, which read and write them from coroutines.
    val poiItemsState = remember { mutableStateOf<List<MapPOI>>(emptyList()) }
    val selectedPoiState = remember { mutableStateOf<MapPOI?>(null) }
    val poiActionBusyState = remember { mutableStateOf(false) }
    var showPoiFilter by remember { mutableStateOf(false) }
    // False until the filter effect has run once; the first run happens on entry and is skipped so
    // it does not cause an extra fetch.
    var poiFilterInitialized by remember { mutableStateOf(false) }
    // Box of the last POI request; the filter effect reuses it to reload after the visible types
    // change.
    val lastPoiBboxState = remember { mutableStateOf<BoundingBox?>(null) }
    // Both preference loads run once when the screen first composes; the returned values are not
    // kept here, and the filter state is read afterwards through PoiFilterPrefs.visibleTypes and
    // PoiFilterPrefs.filter.
    remember { PoiFilterPrefs.load(context) }
    remember { MapLayerPrefs.load(context) }
    val visibleBboxState = remember { mutableStateOf<BoundingBox?>(null) }

    // Built anew on each recomposition; it closes over the remembered holders, so every instance
    // writes to the same state.
    val onBboxChanged: (BoundingBox) -> Unit = { bbox ->
        onVisibleBboxChanged(
            bbox = bbox,
            visibleBboxState = visibleBboxState,
            coroutineScope = coroutineScope,
            lastLoadedPoiBboxState = lastPoiBboxState,
            client = client,
            poiItemsState = poiItemsState,
            selectedPoiState = selectedPoiState,
        )
    }

    // 过滤条件变化：首次进入跳过；取消已被过滤掉的选中 POI，并按上次视野重新加载
    LaunchedEffect(PoiFilterPrefs.visibleTypes.value) {
        // The first run comes from entering the screen, not from a change of types, so it only
        // marks the effect as initialised.
        if (!poiFilterInitialized) {
            poiFilterInitialized = true
            return@LaunchedEffect
        }
        val poi = selectedPoiState.value
        // A selected POI whose type was just hidden would keep its bubble open over the map, so
        // the selection is cleared.
        if (poi != null && poi.poiType !in PoiFilterPrefs.visibleTypes.value) {
            selectedPoiState.value = null
        }
        // With no box seen yet nothing is reloaded; the next viewport change will fetch with the
        // new types.
        lastPoiBboxState.value?.let { onBboxChanged(it) }
    }

    // 不足 1 分钟或不足 100 米的记录结束时直接丢弃
    val shouldDiscardRecording = (currentTrack?.durationSeconds ?: 0.0) <= 60.0 ||
        (currentTrack?.totalDistanceMeters ?: 0.0) <= 100.0

    // Copies the toggle to the hosting view's keepScreenOn, which holds the screen on only while
    // this view is attached and visible.
    LaunchedEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
    }

    Box(Modifier.fillMaxSize()) {
        val location = uiState.currentLocation
        // 地图朝向：优先使用当前有效朝向，暂无时沿用上次的朝向
        val displayHeading = remember(location, headingDegrees) {
            // Recomputed only when the location or the sensor heading changes;
            // effectiveDisplayHeading decides between them.
            effectiveDisplayHeading(location, headingDegrees)
        }
        val locationLat = location?.latitude
        val locationLng = location?.longitude
        // Assigned during composition so the fallback below is ready in the same pass; after
        // ON_PAUSE clears the sensor heading, the map keeps this last value when no other heading
        // is available.
        if (displayHeading != null) {
            lastKnownHeading = displayHeading
        }
        val rawHeading: Float? = displayHeading ?: lastKnownHeading

        // The map gets the POI list after PoiFilterPrefs.filter, so hidden types never reach it,
        // while poiItemsState keeps the unfiltered list from the last fetch. A tap on the map
        // itself closes both the filter panel and the POI bubble.
        LiveTrackMapOsMdroid(
            points = currentTrack?.points ?: emptyList(),
            currentLatitude = locationLat,
            currentLongitude = locationLng,
            orientationDegrees = rawHeading,
            recenterRequest = recenterRequest,
            followDuringRecording = recording,
            onShowTip = { statusText = it },
            poiItems = PoiFilterPrefs.filter(poiItemsState.value),
            annotations = currentTrack?.annotations ?: emptyList(),
            onVisibleBboxChanged = onBboxChanged,
            onPoiClick = { poi -> selectedPoiState.value = poi },
            onMapTap = { showPoiFilter = false; selectedPoiState.value = null },
            modifier = Modifier.fillMaxSize(),
        )

        // POI信息悬浮卡（固定在地图顶部，不跟随地图移动）
        selectedPoiState.value?.let { poi ->
            POIInfoBubble(
                poi = poi,
                baseUrl = client.baseUrl,
                onDismiss = { selectedPoiState.value = null },
                onVoteHelpful = {
                    onPoiPrimaryAction(coroutineScope, poiActionBusyState, client, poi, context, selectedPoiState, poiItemsState)
                },
                onVoteUnhelpful = {
                    onPoiSecondaryAction(coroutineScope, poiActionBusyState, client, poi, context, selectedPoiState, poiItemsState)
                },
                onVerify = {
                    onPoiTertiaryAction(coroutineScope, poiActionBusyState, client, poi, context, selectedPoiState)
                },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 8.dp, top = 38.dp, end = 8.dp, bottom = 0.dp),
            )
        }

        // 顶部叠加层：GPS 信号 + 标题 + 屏幕常亮按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pill in the top-left corner with the GPS icon tinted by the current fix accuracy and
            // the screen title.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .background(appSurfaceElevated.copy(alpha = 0.94f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.MyLocation,
                    contentDescription = "定位",
                    modifier = Modifier.size(14.dp),
                    tint = gpsSignalColor(uiState.currentLocation?.accuracy),
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    "骑行记录",
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // The background-recording hint only fits in portrait; the two weighted spacers share
            // the free width, so the hint sits centred between the title pill and the button.
            if (!isLandscape) {
                Spacer(Modifier.weight(1f))
                Text(
                    "锁屏/后台记录需始终允许定位+关闭省电",
                    color = appTextPrimary.copy(alpha = 0.8f),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .background(appSurface.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            Spacer(Modifier.weight(1f))

            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // 屏幕常亮
                OutlinedButton(
                    onClick = {
                        keepScreenOn = !keepScreenOn
                        tipText = if (keepScreenOn) "屏幕常亮" else "自动息屏"
                        tapCount++
                    },
                    modifier = Modifier
                        .size(38.dp)
                        .offset(x = if (isLandscape) (-25).dp else 0.dp),
                    contentPadding = PaddingValues(0.dp),
                    shape = RoundedCornerShape(19.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
                    border = BorderStroke(1.dp, appBorderSubtle),
                ) {
                    // Icon, tint and description all follow keepScreenOn, so the button shows the
                    // current mode rather than the action a tap would take.
                    Icon(
                        if (keepScreenOn) Icons.Rounded.LockOpen else Icons.Rounded.Lock,
                        contentDescription = if (keepScreenOn) "屏幕常亮" else "自动息屏",
                        modifier = Modifier.size(18.dp),
                        tint = if (keepScreenOn) appAccentGreen else appTextSecondary,
                    )
                }
            }
        }

        // 右上角浮动提示文本（自动消失）
        tipText?.let { tip ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 48.dp, end = 6.dp),
            ) {
                // Shown under the top bar at the right, above the map, until the timer below
                // clears it.
                Text(
                    tip,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                )
            }
        }

        // tipText 3 秒后自动消失
        LaunchedEffect(tapCount) {
            // Each tap changes the key and cancels the delay of the previous run, so only the
            // latest tap's three seconds count; on entry tapCount is 0 and tipText is null, so
            // nothing waits.
            if (tipText != null) {
                delay(3000)
                tipText = null
            }
        }

        // 录制开始/结束时重置自动居中标记，下次有位置数据时自动回中
        LaunchedEffect(currentTrack?.id) {
            // A new or ended track changes the id, which re-arms the automatic recenter handled
            // further down.
            didAutoRecenterOnLocation = false
        }

        // 进入页面时刷新一次定位
        LaunchedEffect(Unit) {
            // Runs once each time the screen enters the composition, not on recomposition.
            onRefreshLocation()
        }

        // 生命周期感知磁力计传感器（前台注册，后台取消）
        val lifecycleOwner = LocalLifecycleOwner.current
        // The sensor runs only while the lifecycle owner is resumed; on pause the heading is
        // cleared, so the map falls back to lastKnownHeading or whatever effectiveDisplayHeading
        // derives from the location.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        provider.start { degrees -> headingDegrees = degrees }
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        provider.stop()
                        headingDegrees = null
                    }
                    else -> {}
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // When the screen composes while already resumed, the provider is started here
            // directly.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                provider.start { degrees -> headingDegrees = degrees }
            }
            // Leaving the screen both unregisters the observer and stops the sensor, whatever the
            // lifecycle state.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                provider.stop()
            }
        }

        // 首次拿到定位时自动回中一次
        LaunchedEffect(locationLat, locationLng, currentTrack?.id) {
            // Also keyed on the track id, so after the flag is cleared the check runs again; the
            // counter is bumped at most once per track, on the first pass that has a location.
            if (!didAutoRecenterOnLocation && uiState.currentLocation != null) {
                didAutoRecenterOnLocation = true
                recenterRequest += 1
            }
        }

        // 右下：重新定位 + POI 过滤
        OutlinedButton(
            onClick = {
                onRefreshLocation()
                recenterRequest += 1
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = if (isLandscape) 110.dp else 10.dp,
                    bottom = if (isLandscape) 12.dp else 126.dp,
                )
                .size(38.dp),
            shape = RoundedCornerShape(19.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
            border = BorderStroke(1.dp, appBorderSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The locate button refreshes the fix and bumps the recenter counter; it sits 126 dp
            // up in portrait to clear the bottom panel, and 110 dp in from the right in landscape
            // to clear the side panel.
            Icon(
                Icons.Rounded.MyLocation,
                contentDescription = "定位",
                modifier = Modifier.size(18.dp),
                tint = gpsSignalColor(uiState.currentLocation?.accuracy),
            )
        }
        // Stacked 46 dp above the locate button (38 dp button plus 8 dp gap): 172 dp up in
        // portrait, 58 dp in landscape.
        OutlinedButton(
            onClick = { showPoiFilter = !showPoiFilter },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = if (isLandscape) 110.dp else 10.dp,
                    bottom = if (isLandscape) 58.dp else 172.dp,
                )
                .size(38.dp),
            shape = RoundedCornerShape(19.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
            border = BorderStroke(1.dp, appBorderSubtle),
            contentPadding = PaddingValues(0.dp),
        ) {
            Icon(
                Icons.Rounded.Tune,
                contentDescription = "筛选",
                modifier = Modifier.size(18.dp),
            )
        }
        // The panel opens one more 46 dp step higher in portrait (218 dp), and in landscape to the
        // left of the buttons (156 dp = 110 + 46).
        if (showPoiFilter) {
            PoiFilterPanel(
                onDismiss = { showPoiFilter = false },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = if (isLandscape) 156.dp else 10.dp,
                        bottom = if (isLandscape) 12.dp else 218.dp,
                    ),
            )
        }

        // 左下：天地图审图号（仅竖屏）
        if (!isLandscape) {
            // Map attribution, shown only in portrait, 116 dp up so it sits just above the bottom
            // panel and below the annotation button.
            Text(
                "天地图 GS(2025)1508号",
                color = appTextSecondary.copy(alpha = 0.7f),
                fontSize = 10.sp,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 10.dp, bottom = 116.dp)
                    .background(appSurface.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }

        // 左下角：标注地点
        if (currentTrack != null) {
            // An annotation needs a track point to attach to, so the button stays disabled until
            // the track has its first point.
            val hasPoints = currentTrack.points.isNotEmpty()
            OutlinedButton(
                onClick = { showAnnotationDialog = true },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 10.dp, bottom = if (isLandscape) 12.dp else 126.dp)
                    .defaultMinSize(minHeight = 44.dp),
                enabled = hasPoints,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = appBackground.copy(alpha = 0.75f),
                    disabledContainerColor = appBackground.copy(alpha = 0.75f),
                ),
                border = BorderStroke(1.dp, appBorderSubtle),
            ) {
                Text(
                    "标注地点",
                    color = if (hasPoints) appTextPrimary else appTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // 控制面板：横屏位于右侧，竖屏位于底部
        if (isLandscape) {
            // In landscape the panel is a fixed 94 dp column on the right, vertically centred and
            // shifted down 15 dp.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd)
                    .offset(y = 15.dp)
                    .padding(top = 4.dp, end = 4.dp, bottom = 2.dp)
                    .widthIn(min = 94.dp, max = 94.dp)
                    .padding(4.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appSurface.copy(alpha = 0.96f), RoundedCornerShape(12.dp))
                            .padding(6.dp),
                    ) {
                        // The stop callback here only opens the confirmation dialog; the caller's
                        // onStopRecording or onDiscardRecording runs after the two-second hold.
                        RecordOverlayPanel(
                            track = currentTrack,
                            isRecording = isRecording,
                            isPaused = isPaused,
                            hasPermission = uiState.hasLocationPermission,
                            notice = statusText,
                            onRefreshLocation = {
                                onRefreshLocation()
                                recenterRequest += 1
                            },
                            onRequestPermission = onRequestPermission,
                            onOpenSettings = onOpenSettings,
                            onStartRecording = onStartRecording,
                            onPauseRecording = onPauseRecording,
                            onResumeRecording = onResumeRecording,
                            onStopRecording = {
                                pendingStopConfirm = true
                            },
                            compact = true,
                        )
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(appSurface.copy(alpha = 0.96f))
                    .padding(horizontal = 6.dp, vertical = 0.dp)
                    .padding(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Same wiring as the landscape branch but in the full-size layout; compact
                // portrait screens get the denser, emphasised stat style.
                RecordOverlayPanel(
                    track = currentTrack,
                    isRecording = isRecording,
                    isPaused = isPaused,
                    hasPermission = uiState.hasLocationPermission,
                    notice = statusText,
                    onRefreshLocation = {
                        onRefreshLocation()
                        recenterRequest += 1
                    },
                    onRequestPermission = onRequestPermission,
                    onOpenSettings = onOpenSettings,
                    onStartRecording = onStartRecording,
                    onPauseRecording = onPauseRecording,
                    onResumeRecording = onResumeRecording,
                    onStopRecording = {
                        pendingStopConfirm = true
                    },
                    compact = false,
                    showDimmed = isCompactPortrait,
                )
            }
        }
    }

    // 长按2秒确认停止录制：按住期间用 LaunchedEffect + delay 驱动倒计时
    LaunchedEffect(holdStartMs) {
        // A key of 0 means the press ended or the dialog closed: reset the countdown and stop.
        if (holdStartMs <= 0L) {
            countdownSec = 2
            return@LaunchedEffect
        }
        // A new press changes the key and cancels any earlier run, so the countdown always starts
        // from 2.
        countdownSec = 2
        delay(1000)
        // A release sets holdStartMs to 0, which both cancels this run and fails this check; the
        // check guards the step after each delay.
        if (holdStartMs > 0L) {
            countdownSec = 1
        }
        delay(1000)
        if (holdStartMs > 0L) {
            pendingStopConfirm = false
            // Example of the choice made by shouldDiscardRecording: 90 s and 80 m discards,
            // because the distance is not over 100 m; 61 s and 101 m saves; with no track both
            // values count as 0, so it discards. The dialog closes before the callback, and the
            // hold is reset afterwards so the next open starts idle.
            if (shouldDiscardRecording) onDiscardRecording() else onStopRecording()
            holdStartMs = 0L
        }
    }

    if (pendingStopConfirm) {
        // Closing the dialog also clears any hold, so a countdown in progress is cancelled.
        AlertDialog(
            onDismissRequest = {
                pendingStopConfirm = false; holdStartMs = 0L
            },
            title = {
                Text(
                    if (shouldDiscardRecording) "记录不足，直接丢弃？" else "结束记录",
                    fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                )
            },
            text = {
                Text(
                    if (shouldDiscardRecording) "本次记录需满 1 分钟且满 100 米才会保存，不满足将不保存。" else "确认结束本次骑行记录吗？结束后会保存路线轨迹，并在网络可用时可上传至云端备份。",
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                val buttonLabel = if (shouldDiscardRecording) "不保存" else "结束并保存"
                val holding = holdStartMs > 0L
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Keeps recording: closes the dialog and clears any hold.
                    Button(
                        onClick = {
                            pendingStopConfirm = false; holdStartMs = 0L
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 44.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen),
                    ) {
                        Text("继续记录")
                    }
                    // A Box with pointerInput rather than a Button, so the press and its release
                    // are both seen. tryAwaitRelease returns on release or on a cancelled gesture,
                    // and either way the hold time is cleared, which restarts the countdown effect
                    // in its idle state.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 44.dp)
                            .background(
                                if (holding) appAccentRed.copy(alpha = 0.6f) else appAccentRed,
                                RoundedCornerShape(20.dp),
                            )
                            .pointerInput(Unit) {
                                // 按下开始计时，松手即取消
                                detectTapGestures(onPress = {
                                    holdStartMs = System.currentTimeMillis()
                                    tryAwaitRelease()
                                    holdStartMs = 0L
                                })
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // While held, the label shows the remaining seconds, 2 then 1, and the
                        // background dims to 60% alpha.
                        Text(
                            if (!holding) {
                                buttonLabel + "（长按2秒）"
                            } else {
                                "长按中..." + countdownSec + "s"
                            },
                            fontSize = 14.sp, color = Color.White,
                        )
                    }
                }
            },
            containerColor = appSurface,
        )
    }

    // 标记文本弹窗
    if (showAnnotationDialog) {
        // Text dialog for an annotation placed at the track's latest point.
        AlertDialog(
            onDismissRequest = { showAnnotationDialog = false },
            title = { Text("标记文本", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Input is cut to its first 80 characters as it is typed; the field always
                    // shows three lines.
                    OutlinedTextField(
                        value = annotationText,
                        onValueChange = { annotationText = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("写入当前位置底图") },
                        maxLines = 3,
                        minLines = 3,
                    )
                    Text(
                        "第一版仅保存文字标注，照片和视频标注后续版本再开放。",
                        color = appTextSecondary,
                        fontSize = 12.sp,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // 标注写在轨迹最新的点上
                        val lastPoint = currentTrack?.points?.lastOrNull()
                        if (lastPoint != null && annotationText.isNotBlank()) {
                            // The annotation goes at the newest track point, not the live
                            // location, and the text is trimmed. Without a point the dialog stays
                            // open and the text is kept; blank text cannot reach here because the
                            // button is disabled.
                            onAddTextAnnotation(annotationText.trim(), lastPoint.latitude, lastPoint.longitude)
                            // The draft is cleared only after a write; dismissing the dialog keeps
                            // it for the next open.
                            annotationText = ""
                            showAnnotationDialog = false
                        }
                    },
                    enabled = annotationText.isNotBlank(),
                ) { Text("写入地图") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showAnnotationDialog = false },
                    modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                ) { Text("取消") }
            },
            containerColor = appSurface,
        )
    }
}

/**
 * The functions from here to readBbox62 each only read or write the value of the holder they get;
 * the internal ones can be reached from anywhere in the module.
 */
private fun readBoolean1(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean2(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readString4(s: MutableState<String>): String {
    return s.value
}

private fun readInt7(s: MutableState<Int>): Int {
    return s.value
}

private fun writeInt8(s: MutableState<Int>, v: Int) {
    s.value = v
}

private fun readString10(s: MutableState<String>): String {
    return s.value
}

private fun readBoolean14(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean15(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readLong17(s: MutableState<Long>): Long {
    return s.value
}

private fun writeLong18(s: MutableState<Long>, v: Long) {
    s.value = v
}

private fun readInt20(s: MutableState<Int>): Int {
    return s.value
}

private fun writeInt21(s: MutableState<Int>, v: Int) {
    s.value = v
}

private fun readBoolean24(s: MutableState<Boolean>): Boolean {
    return s.value
}

internal fun setRecordScreenShowsAnnotationDialog(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

internal fun recordScreenAnnotationText(s: MutableState<String>): String {
    return s.value
}

private fun readInt32(s: MutableState<Int>): Int {
    return s.value
}

private fun writeInt33(s: MutableState<Int>, v: Int) {
    s.value = v
}

private fun readBoolean36(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean37(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFloat39(s: MutableState<Float?>): Float? {
    return s.value
}

private fun readFloat43(s: MutableState<Float?>): Float? {
    return s.value
}

internal fun recordScreenPois(s: MutableState<List<MapPOI>>): List<MapPOI> {
    return s.value
}

private fun readPoi50(s: MutableState<MapPOI?>): MapPOI? {
    return s.value
}

private fun readBoolean53(s: MutableState<Boolean>): Boolean {
    return s.value
}

/**
 * Used by the three POI action handlers to mark a vote or verify as running.
 */
internal fun setRecordScreenPoiVoting(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readBoolean56(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean57(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readBoolean59(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun writeBoolean60(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readBbox62(s: MutableState<BoundingBox?>): BoundingBox? {
    return s.value
}

// Every change of the map's visible box is kept, and so is the box POIs are loaded for (the filter
// reloads with it); the box's POIs come through fetchPoisInBbox.
private fun onVisibleBboxChanged(
    bbox: BoundingBox,
    visibleBboxState: MutableState<BoundingBox?>,
    coroutineScope: CoroutineScope,
    lastLoadedPoiBboxState: MutableState<BoundingBox?>,
    client: RideDiaryApiClient,
    poiItemsState: MutableState<List<MapPOI>>,
    selectedPoiState: MutableState<MapPOI?>,
) {
    // Both holders get the same box; the second is what the filter effect replays.
    visibleBboxState.value = bbox
    writeBbox63(lastLoadedPoiBboxState, bbox)
    // Each viewport change starts its own coroutine in the screen's scope, which is cancelled when
    // RecordScreen leaves the composition.
    coroutineScope.launch { fetchPoisInBbox(client, bbox, poiItemsState, selectedPoiState) }
}

// The bubble's actions: helpful, unhelpful and verify. While one runs, the others are ignored.
private fun onPoiPrimaryAction(
    scope: CoroutineScope, busyState: MutableState<Boolean>, client: RideDiaryApiClient, poi: MapPOI,
    context: Context, selectedState: MutableState<MapPOI?>, listState: MutableState<List<MapPOI>>,
) {
    // Bails out while an earlier action runs; the flag is set before launching, so a second tap in
    // the same frame is refused too. The busy holder goes to voteHelpfulPoi, which is where it has
    // to be released.
    if (busyState.value) return
    setRecordScreenPoiVoting(busyState, true)
    scope.launch { voteHelpfulPoi(client, poi, context, selectedState, listState, busyState) }
}

/**
 * Same guard as the helpful vote, for the unhelpful vote.
 */
private fun onPoiSecondaryAction(
    scope: CoroutineScope, busyState: MutableState<Boolean>, client: RideDiaryApiClient, poi: MapPOI,
    context: Context, selectedState: MutableState<MapPOI?>, listState: MutableState<List<MapPOI>>,
) {
    if (busyState.value) return
    setRecordScreenPoiVoting(busyState, true)
    scope.launch { voteUnhelpfulPoi(client, poi, context, selectedState, listState, busyState) }
}

/**
 * Verify variant: it receives only the selection, not the POI list.
 */
private fun onPoiTertiaryAction(
    scope: CoroutineScope, busyState: MutableState<Boolean>, client: RideDiaryApiClient, poi: MapPOI,
    context: Context, selectedState: MutableState<MapPOI?>,
) {
    if (busyState.value) return
    setRecordScreenPoiVoting(busyState, true)
    scope.launch { verifyRecordPoi(client, poi, context, selectedState, busyState) }
}

/**
 * Looks the key up in PoiTypeCatalog.ALL; an unknown key, say "xyz", is returned as is.
 */
private fun poiTypeLabel(poiType: String): String =
    PoiTypeCatalog.ALL.firstOrNull { it.key == poiType }?.label ?: poiType

/**
 * Requests the POIs of a new viewport, cancelling the previous request; the job holder and the
 * last box persist between calls.
 */
private fun onBboxChanged67(
    fetchJob: MutableState<Job?>,
    scope: CoroutineScope,
    lastRequestedBbox: MutableState<BoundingBox?>,
    client: RideDiaryApiClient,
    pois: MutableState<List<MapPOI>>,
    failed: MutableState<Boolean>,
    newBbox: BoundingBox,
) {
    // Only refetch when some edge moved by more than 0.0001 degrees.
    val last = lastRequestedBbox.value
    // Example: a box whose south edge moved by 0.00005 degrees and nothing else is not refetched;
    // moving the east edge by 0.0002 is.
    val changedEnough =
        last == null ||
            abs(newBbox.latSouth - last.latSouth) > 0.0001 ||
            abs(newBbox.latNorth - last.latNorth) > 0.0001 ||
            abs(newBbox.lonWest - last.lonWest) > 0.0001 ||
            abs(newBbox.lonEast - last.lonEast) > 0.0001

    // The new box is stored even when too close to refetch, so the next comparison is against the
    // latest box, not the last fetched one.
    writeBbox63(lastRequestedBbox, newBbox)

    if (!changedEnough) return
    // Cancels any request still running before deciding whether to start a new one.
    fetchJob.value?.cancel()
    // With every type hidden no request is made, and the current list is left as it is.
    if (PoiFilterPrefs.visibleTypes.value.isEmpty()) return

    fetchJob.value =
        scope.launch {
            // The network call runs on the IO dispatcher; runCatching turns its exceptions into a
            // failed Result.
            val result = withContext(Dispatchers.IO) {
                runCatching { client.fetchPOIs(newBbox.latSouth, newBbox.lonWest, newBbox.latNorth, newBbox.lonEast).pois }
            }
            // A failure both raises the flag and empties the list, so POIs from the previous box
            // are not shown.
            failed.value = result.isFailure
            pois.value = result.getOrElse { emptyList() }
        }
}

/**
 * Fetches detail and address for a tapped POI and shows them in a toast; infoLoading blocks
 * further taps until both calls return.
 */
private fun onPoiTap81(
    scope: CoroutineScope,
    infoLoading: MutableState<Boolean>,
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    hasAddrKey: MutableState<Boolean>,
    summary: MutableState<String>,
) {
    if (infoLoading.value) return
    infoLoading.value = true
    scope.launch {
        // fetchPoiDetail gives a Result, so a failed lookup becomes null here.
        val info = withContext(Dispatchers.IO) { client.fetchPoiDetail(poi.id) }.getOrNull()
        val amapAddr = withContext(Dispatchers.IO) { client.fetchAmapAddress(poi.latitude, poi.longitude) }
        // Only present items are kept and joined with newlines. Example: an address and opening
        // hours but no contact give two lines; if none is present, the summary is empty and the
        // toast shows the type label and title.
        val parts = buildList {
            if (amapAddr != null) add(amapAddr)
            if (info?.openingHours != null) add("营业：${info.openingHours}")
            if (info?.contact != null) add("☎：${info.contact}")
        }
        summary.value = parts.joinToString("\n")
        // Records whether an address came back, separately from the summary text.
        hasAddrKey.value = amapAddr != null
        infoLoading.value = false
        // With nothing to show, the toast falls back to the type label and the POI name.
        Toast.makeText(context, if (summary.value.isEmpty()) "${poiTypeLabel(poi.poiType)} ${poi.title.orEmpty()}" else summary.value, Toast.LENGTH_LONG).show()
    }
}

/**
 * Same sequence as onPoiTap81: detail, then address, then summary, flag and toast.
 */
private fun onPoiTap83(
    scope: CoroutineScope,
    infoLoading: MutableState<Boolean>,
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    hasAddrKey: MutableState<Boolean>,
    summary: MutableState<String>,
) {
    if (infoLoading.value) return
    infoLoading.value = true
    scope.launch {
        val info = withContext(Dispatchers.IO) { client.fetchPoiDetail(poi.id) }.getOrNull()
        val amapAddr = withContext(Dispatchers.IO) { client.fetchAmapAddress(poi.latitude, poi.longitude) }
        val parts = buildList {
            if (amapAddr != null) add(amapAddr)
            if (info?.openingHours != null) add("营业：${info.openingHours}")
            if (info?.contact != null) add("☎：${info.contact}")
        }
        summary.value = parts.joinToString("\n")
        hasAddrKey.value = amapAddr != null
        infoLoading.value = false
        Toast.makeText(context, if (summary.value.isEmpty()) "${poiTypeLabel(poi.poiType)} ${poi.title.orEmpty()}" else summary.value, Toast.LENGTH_LONG).show()
    }
}

/**
 * Detail-only variant: the summary is the detail's summary field, empty when the lookup fails or
 * has none, in which case the toast shows the type label and title.
 */
private fun onPoiTap85(
    scope: CoroutineScope,
    infoLoading: MutableState<Boolean>,
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    summary: MutableState<String>,
) {
    if (infoLoading.value) return
    infoLoading.value = true
    scope.launch {
        val info = withContext(Dispatchers.IO) { client.fetchPoiDetail(poi.id) }.getOrNull()
        summary.value = info?.geminiSummary ?: ""
        infoLoading.value = false
        Toast.makeText(context, if (summary.value.isEmpty()) "${poiTypeLabel(poi.poiType)} ${poi.title.orEmpty()}" else summary.value, Toast.LENGTH_LONG).show()
    }
}

/**
 * Registers lifecycle-bound heading tracking and returns the disposal result, so it is meant to be
 * the body of a DisposableEffect whose scope is passed in.
 */
private fun trackHeading101(
    lifecycleOwner: LifecycleOwner,
    headingProvider: DeviceHeadingProvider,
    phoneHeading: MutableState<Float?>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Resuming starts the provider, writing each heading into phoneHeading.
            Lifecycle.Event.ON_RESUME ->
                headingProvider.start { heading -> writeFloat44(phoneHeading, heading) }

            // On pause the heading is cleared first, then the sensor is stopped.
            Lifecycle.Event.ON_PAUSE -> {
                writeFloat44(phoneHeading, null)
                headingProvider.stop()
            }

            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // If the owner is already resumed, the provider is started immediately.
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        headingProvider.start { heading -> writeFloat44(phoneHeading, heading) }
    }
    // The returned disposal removes the observer and stops the provider.
    return effectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        headingProvider.stop()
    }
}

// Overlay panel of the recording screen: the metric cards in compact or full form, the start,
// pause, resume and stop buttons, and the permission hints with the "don't show again" warning.
@Composable
fun RecordOverlayPanel(
    track: LocalRideTrack?, isRecording: Boolean, isPaused: Boolean, hasPermission: Boolean, notice: String?,
    onRefreshLocation: () -> Unit, onRequestPermission: () -> Unit, onOpenSettings: () -> Unit,
    onStartRecording: () -> Unit, onPauseRecording: () -> Unit, onResumeRecording: () -> Unit, onStopRecording: () -> Unit,
    compact: Boolean, showDimmed: Boolean = false
) {
    // Spacing: 6 dp in the compact side panel, 0 dp for compact portrait, otherwise 1 dp.
    val gap = if (compact) 6.dp else if (showDimmed) 0.dp else 1.dp
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        if (compact) {
            // Compact mode draws its controls before the permission check, so the start button
            // appears even without location permission.
            if (track == null) {
                Button(onClick = onStartRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                    RecordPanelContents.CompactStartLabel()
                }
            } else {
                // A track that is not actively recording, paused or not, gets the resume button.
                if (isRecording && !isPaused) {
                    Button(onClick = onPauseRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentWarning)) {
                        RecordPanelContents.CompactPauseLabel()
                    }
                } else {
                    Button(onClick = onResumeRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen)) {
                        RecordPanelContents.CompactResumeLabel()
                    }
                }
                Button(onClick = onStopRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                    RecordPanelContents.StopLabel()
                }
            }
            // The compact side panel shows four stats with values only; distance and time default
            // to 0 when there is no track.
            Spacer(Modifier.height(8.dp))
            RecordMiniStatValueOnly("速度", currentSpeedText(track))
            RecordMiniStatValueOnly("里程", formatDistance(track?.totalDistanceMeters ?: 0.0))
            RecordMiniStatValueOnly("用时", formatRecordingDuration(track?.durationSeconds ?: 0.0))
            RecordMiniStatValueOnly("海拔", currentAltitudeText(track))
        } else {
            // Values are computed once per composition and laid out as a 3 + 2 grid; the spacer in
            // the second row keeps its cells as wide as those of the first row.
            val s1 = currentSpeedText(track); val s2 = formatDistance(track?.totalDistanceMeters ?: 0.0); val s3 = formatRecordingDuration(track?.durationSeconds ?: 0.0)
            val s4 = currentAltitudeText(track); val s5 = (track?.pointCount ?: 0).toString()
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top, modifier = Modifier) { RecordMiniStat("速度", s1, compact = true, dense = true, emphasized = showDimmed, modifier = Modifier.weight(1f)); RecordMiniStat("总里程", s2, compact = true, dense = true, emphasized = showDimmed, modifier = Modifier.weight(1f)); RecordMiniStat("总用时", s3, compact = true, dense = true, emphasized = showDimmed, modifier = Modifier.weight(1f)) }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top, modifier = Modifier) { RecordMiniStat("海拔", s4, compact = true, dense = true, emphasized = showDimmed, modifier = Modifier.weight(1f)); RecordMiniStat("定位点", s5, compact = true, dense = true, emphasized = showDimmed, modifier = Modifier.weight(1f)); Spacer(Modifier.weight(1f)) }
        }
        // Without permission the panel shows the hint, a settings button and a request button; in
        // full mode the start, pause and stop buttons are not shown at all.
        if (!hasPermission) {
            Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), RoundedCornerShape(8.dp), CardDefaults.cardColors(containerColor = appSurface.copy(alpha = 0.7f))) {
                RecordPanelContents.PermissionHint()
            }
            Button(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan)) { RecordPanelContents.OpenSettingsLabel() }
            OutlinedButton(onClick = onRequestPermission, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp)) { RecordPanelContents.RequestPermissionLabel() }
        } else {
            val context = LocalContext.current
            // The warning flag lives in private shared preferences; it is read once when the
            // holder is remembered, so a change made elsewhere shows only after the panel is
            // composed anew.
            val recordPrefs = context.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)
            val showHideWarning = remember { mutableStateOf(recordPrefs.getBoolean("hide_old_device_recording_warning", false)) }
            val showDontShowAgain = remember { mutableStateOf(false) }
            // The warning stays until the stored flag is true.
            if (!showHideWarning.value) {
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), RoundedCornerShape(8.dp), CardDefaults.cardColors(containerColor = appSurface.copy(alpha = 0.7f))) {
                    Column(Modifier.padding(10.dp)) {
                        Text("部分机型仅开「使用时允许」定位权限日常也能使用，但锁屏或切后台后（尤其同时运行导航软件时）记录大概率中断。请务必设为「始终允许」并关闭电池限制，两项缺一不可。详见「我的 → 权限设置指导」。", color = appTextSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                        // Ticking the box stores the choice and hides the warning for good
                        Row(Modifier.clickable {
                            // Clicking the row toggles the box too; once ticked, the flag is
                            // written and the card disappears at once, so unticking never has a
                            // visible effect.
                            showDontShowAgain.value = !showDontShowAgain.value
                            if (showDontShowAgain.value) {
                                recordPrefs.edit().putBoolean("hide_old_device_recording_warning", true).apply()
                                showHideWarning.value = true
                            }
                        }, verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox's own callback does the same as a row click, writing
                            // the flag only when checked.
                            Checkbox(showDontShowAgain.value, { checked ->
                                showDontShowAgain.value = checked
                                if (checked) {
                                    recordPrefs.edit().putBoolean("hide_old_device_recording_warning", true).apply()
                                    showHideWarning.value = true
                                }
                            })
                            Text("我知道了，不用再提示了，先开始记录试一下。", color = appTextSecondary, fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            // 非紧凑模式：主按钮
            if (!compact) {
                // Full mode places the main buttons after the warning: start alone without a
                // track, otherwise pause or resume beside stop, each taking half the row.
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
                    if (track == null) Button(onClick = onStartRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp)) { RecordPanelContents.StartLabel() }
                    else {
                        if (isRecording && !isPaused) Button(onClick = onPauseRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentWarning)) { RecordPanelContents.PauseLabel() }
                        else Button(onClick = onResumeRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen)) { RecordPanelContents.ResumeLabel() }
                        Button(onClick = onStopRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp)) { RecordPanelContents.StopLabel() }
                    }
                }
            }
        }
        // The notice comes last in both modes.
        notice?.let { Notice(it) }
    }
}

// Small helpers that read and write Compose state holders for the record screen, and the
// colour used for the GPS signal indicator.

private fun readOverlayFlag134(state: MutableState<Boolean>): Boolean = state.value

private fun writeOverlayFlag135(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayFlag137(state: MutableState<Boolean>): Boolean = state.value

private fun writeOverlayFlag138(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setStringState5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStringState11(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRecordScreenAnnotationText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFloatState40(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

/**
 * The writer trackHeading101 uses for the phone heading, including the null written on pause.
 */
private fun writeFloat44(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

internal fun setRecordScreenPois(state: MutableState<List<MapPOI>>, value: List<MapPOI>) {
    state.value = value
}

/**
 * Takes a non-null POI, so it can set the selection but not clear it.
 */
internal fun setRecordScreenSelectedPoi(state: MutableState<MapPOI?>, value: MapPOI) {
    state.value = value
}

/**
 * The box written must be non-null; it serves as the last requested or loaded box.
 */
private fun writeBbox63(state: MutableState<BoundingBox?>, value: BoundingBox) {
    state.value = value
}
