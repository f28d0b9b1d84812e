/*
 * Renders the ride diary and shows one of four views: the POI map, ride statistics, the track
 * list, or the all-tracks map. The choice follows the showPoiMap, showRideStats and
 * showAllTracksMap flags, checked in that order. Totals, ride days and calendar dates are derived
 * on each recomposition from uiState.localTracks. Screen-local state drives track selection, the
 * calendar filter, deletion, a two-step merge (preview, then mode) and a three-step GPX import
 * (intro, file picker, preview). The dialogs are drawn after the main content, outside the view
 * branch, so they can overlay any view. Every data change is passed back to the caller through
 * callbacks.
 */
package com.elnedex.ridediary.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.components.LocalTrackCard
import com.elnedex.ridediary.ui.components.MergedTrackTitleText
import com.elnedex.ridediary.ui.components.MiniStat
import com.elnedex.ridediary.ui.map.AllTracksMapScreen
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.GpxImport
import com.elnedex.ridediary.ui.utils.GpxImportError
import com.elnedex.ridediary.ui.utils.formatDate
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.formatDuration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Small round indicator that is 10dp and cyan when selected, and 8dp in the secondary text color
 * otherwise. The 999dp corner radius is larger than half of either size, so the box always draws
 * as a circle.
 */
@Composable
fun TabDot(
    selected: Boolean,
) {
    Box(
        modifier = Modifier
            .size(if (selected) 10.dp else 8.dp)
            .background(
                color = if (selected) appAccentCyan else appTextSecondary,
                shape = RoundedCornerShape(999.dp),
            ),
    )
}

/**
 * Hosts the diary and forwards each user action to the caller's callbacks; it never edits the
 * track list itself. Flags saved with rememberSaveable survive activity recreation. Flags held
 * with plain remember are reset to their initial values when the activity is recreated.
 */
@Composable
fun DiaryScreen(
    uiState: RideDiaryUiState,
    listState: LazyListState,
    onUploadTrack: (String) -> Unit,
    onUploadAllPendingTracks: () -> Unit,
    onDeleteTracks: (Set<String>) -> Unit,
    onDeleteCloudTracks: ((Set<String>) -> Unit)? = null,
    onMergeTracks: (Set<String>, Boolean) -> Unit,
    showAllTracksMap: Boolean,
    onOpenAllTracksMap: () -> Unit,
    onCloseAllTracksMap: () -> Unit,
    showPoiMap: Boolean = false,
    onOpenCloudSync: () -> Unit = {},
    onClosePoiMap: () -> Unit = {},
    onPoiMapBack: () -> Unit = {},
    onRetryImport: () -> Unit = {},
    showRideStats: Boolean = false,
    onCloseStats: () -> Unit = {},
    onLocalTrackSelected: (LocalRideTrack) -> Unit,
    collapseDownloaded: Boolean = false,
    onDownloadsCollapsedChange: (Boolean) -> Unit = {},
    onEnableAutoUpload: (Boolean) -> Unit = {},
    onDismissAutoUploadPrompt: () -> Unit = {},
    onImportGpx: (LocalRideTrack) -> Unit = {},
) {
    var showCalendarDialog by rememberSaveable { mutableStateOf(false) }
    // Holds an ISO local date ("yyyy-MM-dd") produced by localDateFromIso, or null when the list
    // is not filtered by day. It is set only from the calendar dialog.
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    // Month shown in the calendar. It starts at the current month and is kept with plain remember.
    var displayedMonth by remember { mutableStateOf(YearMonth.now()) }
    // Becomes true on a long press. It drops back to false when the last selected track is toggled
    // off, when the user cancels, or after a delete or merge finishes.
    var isSelectingTracks by remember { mutableStateOf(false) }
    var selectedTrackIds by remember { mutableStateOf(emptySet<String>()) }
    var showsMergePreview by rememberSaveable { mutableStateOf(false) }
    var showsMergeModeDialog by rememberSaveable { mutableStateOf(false) }
    // These two values are filled by TrackSelectionBar's onDelete callback with the number of
    // selected tracks that are already uploaded. They decide whether the delete dialog offers a
    // cloud deletion.
    var hasUploadedSelected by remember { mutableStateOf(false) }
    var sharedSelectedCount by remember { mutableStateOf(0) }
    var showDeleteConfirmation by rememberSaveable { mutableStateOf(false) }
    // State of the switch in the merge-mode dialog. It is reset to false each time the user moves
    // on from the merge preview, so the default keeps the original tracks.
    var deleteOriginalWhenMerge by rememberSaveable { mutableStateOf(false) }
    // Hoisted here so DeviceStatusCard can read and change it through onPendingDateChange.
    var pendingDate by remember { mutableStateOf<String?>(null) }
    // Import flow state. The intro dialog opens the picker, a successful parse fills
    // importPreviewData and opens the preview, and any failure sets importError, which opens the
    // error dialog.
    var showImportIntro by remember { mutableStateOf(false) }
    var showImportPreview by remember { mutableStateOf(false) }
    var importError by remember { mutableStateOf<String?>(null) }
    var importPreviewData by remember { mutableStateOf<ImportPreviewData?>(null) }
    val context = LocalContext.current

    // Adds the id if it is absent and removes it if it is present. When the set becomes empty,
    // selection mode ends. For example, with only "a" selected, toggling "a" leaves an empty set
    // and turns selection mode off, which removes the overlay bar and the 72dp list padding.
    fun toggleTrackSelection(id: String) {
        selectedTrackIds = if (selectedTrackIds.contains(id)) {
            selectedTrackIds - id
        } else {
            selectedTrackIds + id
        }
        if (selectedTrackIds.isEmpty()) {
            isSelectingTracks = false
        }
    }

    // Used by long press. It always adds the id and never removes it, so a long press on a track
    // that is already selected keeps it selected.
    fun openSelection(id: String) {
        isSelectingTracks = true
        selectedTrackIds = selectedTrackIds + id
    }

    // OpenDocument passes a null uri when the user cancels the picker. In that case nothing
    // changes and no dialog opens.
    val importFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // The file is read and parsed inside the result callback itself. The preview is opened
            // only if both steps succeed.
            try {
                // The uri's last path segment can be null, so a fixed name is passed to the parser
                // in that case.
                val filename = uri.lastPathSegment ?: "unknown.gpx"
                val content = GpxImport.readFileContent(uri, context)
                val result = GpxImport.parse(content, filename)
                // Keeps the summary fields for display plus the full parse result. The confirm
                // button later builds the LocalRideTrack from that result without reading the file
                // again.
                importPreviewData = ImportPreviewData(
                    title = result.title,
                    pointCount = result.points.size,
                    annotationCount = result.waypoints.size,
                    distanceMeters = result.totalDistanceMeters,
                    startedAt = result.startedAt,
                    result = result,
                )
                showImportPreview = true
            } catch (exc: GpxImportError) {
                // A GpxImportError shows its own message, with a generic text used when the
                // message is null. Any other exception, including a read failure, shows a fixed
                // message.
                importError = exc.message ?: "导入失败"
            } catch (exc: Exception) {
                importError = "导入失败，无法读取文件"
            }
        }
    }

    // Falls back to the first 10 characters when the timestamp is not a parseable instant.
    fun localDateFromIso(iso: String): String {
        // Converts the instant to the device's time zone before taking the date, so rides are
        // grouped by local day. For example, a ride logged at 16:30Z falls on the following
        // calendar day in a UTC+8 zone.
        return runCatching {
            Instant.parse(iso)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DateTimeFormatter.ISO_LOCAL_DATE)
        }.getOrElse { iso.take(10) }
    }

    val localTracks = uiState.localTracks
    // Excludes downloaded and merged tracks. This subset feeds the ride-day count, the calendar's
    // available dates and the statistics screen.
    val unDownloadedLocalTracks = localTracks.filter { !it.isDownloaded && !it.isMerged }

    // Counts distinct local days that have a ride; three rides where two share a day give 2. It
    // ignores selectedDate, unlike the distance and duration totals below, which follow the
    // filter.
    val dayCount = unDownloadedLocalTracks
        .map { localDateFromIso(it.startedAt) }
        .toSet()
        .size

    // Plain string sorting. Because dates are zero-padded "yyyy-MM-dd", this orders them newest
    // first.
    val sortedRideDates = unDownloadedLocalTracks
        .map { localDateFromIso(it.startedAt) }
        .toSet()
        .sortedDescending()

    // Recomputed only when localTracks or selectedDate changes. Downloaded tracks come first,
    // since true sorts above false when descending. Downloaded tracks are ordered by downloadedAt,
    // with null treated as "" and placed last. Other tracks are ordered by endedAt, or startedAt
    // when endedAt is missing. Merged tracks win ties. All of these are string comparisons, so
    // they match time order only while the timestamps share one format.
    val localTracksForDisplay = remember(localTracks, selectedDate) {
        val filteredLocalTracks = if (selectedDate == null) {
            localTracks
        } else {
            localTracks.filter { localDateFromIso(it.startedAt) == selectedDate }
        }
        filteredLocalTracks.sortedWith(
            compareByDescending<LocalRideTrack> { it.isDownloaded }
                .thenByDescending { if (it.isDownloaded) it.downloadedAt ?: "" else it.endedAt ?: it.startedAt }
                .thenByDescending { it.isMerged }
        )
    }

    // Sums only recorded tracks, not downloaded or merged ones. It respects the day filter, so
    // picking a calendar day shows that day's totals.
    val totalDistanceMeters = localTracksForDisplay
        .filter { !it.isDownloaded && !it.isMerged }
        .sumOf { it.totalDistanceMeters }
    val totalDurationSeconds = localTracksForDisplay
        .filter { !it.isDownloaded && !it.isMerged }
        .sumOf { it.durationSeconds }

    // Downloaded tracks are hidden only when collapsing is on and more than two of them are shown.
    // With collapseDownloaded true and exactly 2 downloaded tracks, both stay visible; with 3, all
    // three are hidden.
    val downloadedTrackCount = localTracksForDisplay.count { it.isDownloaded }
    val displayTracks = if (collapseDownloaded && downloadedTrackCount > 2) {
        localTracksForDisplay.filter { !it.isDownloaded }
    } else {
        localTracksForDisplay
    }

    // The POI map takes priority over statistics, statistics over the list, and the all-tracks map
    // appears only when none of the other three applies.
    if (showPoiMap) {
        POIMapScreen(
            onClose = onClosePoiMap,
            onBack = onPoiMapBack,
        )
    } else if (showRideStats) {
        // Passes ride statistics only the tracks that are not downloaded, not merged and not still
        // recording.
        RideStatsScreen(
            unDownloadedLocalTracks.filter { !it.isDownloaded && !it.isMerged && !it.isRecording },
            onBack = onCloseStats,
        )
    } else if (!showAllTracksMap) {
        Box(modifier = Modifier.fillMaxSize()) {
            // When the selection bar is overlaid at the top of the Box, a 72dp top content padding
            // keeps it from covering the first item.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                state = listState,
                contentPadding = PaddingValues(top = if (isSelectingTracks) 72.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
            item {
                DiaryTopCard(
                    onOpenCalendar = { showCalendarDialog = true },
                    onOpenImport = { showImportIntro = true },
                )
            }

            item {
                DiaryActionRow(
                    onOpenPoiMap = onRetryImport,
                    onOpenCloudSync = onOpenCloudSync,
                    onOpenTrackMap = onOpenAllTracksMap,
                )
            }

            item {
                StatsSection(
                    rideDayCount = dayCount,
                    totalDistance = totalDistanceMeters,
                    totalDuration = totalDurationSeconds,
                )
            }

            item {
                // Gets the full unfiltered localTracks and the downloaded count from the filtered
                // list, which is the same count that drives collapsing.
                DeviceStatusCard(
                    uiState = uiState,
                    localTracks = localTracks,
                    downloadedTrackCount = downloadedTrackCount,
                    collapseDownloaded = collapseDownloaded,
                    pendingDate = pendingDate,
                    onPendingDateChange = { pendingDate = it },
                    onEnableAutoUpload = onEnableAutoUpload,
                    onUploadAllPendingTracks = onUploadAllPendingTracks,
                    onDownloadsCollapsedChange = onDownloadsCollapsedChange,
                )
            }

            // This message also shows when a calendar day matches nothing or when collapsing hides
            // every track that would be shown.
            if (displayTracks.isEmpty()) {
                item {
                    Text(
                        text = "暂无记录，去雨天做一次完整骑行，总会有点收获。",
                        color = appTextPrimary,
                    )
                }
            } else {
                // Items are keyed by track id so cards keep their state when the list reorders.
                // Compose's lazy lists reject duplicate keys, so ids must be unique within
                // displayTracks.
                items(
                    count = displayTracks.size,
                    key = { index -> displayTracks[index].id },
                ) { index ->
                    val track = displayTracks[index]
                    // A track counts as shared if its own flag is set or if uiState lists its id
                    // as published.
                    LocalTrackCard(
                        track = track,
                        isSelecting = isSelectingTracks,
                        isSelected = selectedTrackIds.contains(track.id),
                        isUploading = uiState.uploadingTrackIds.contains(track.id),
                        isShared = track.isShared || uiState.publishedLocalTrackIds.contains(track.id),
                        onClick = {
                            if (isSelectingTracks) {
                                // In selection mode a tap toggles the track; otherwise the tap
                                // opens the track through onLocalTrackSelected.
                                toggleTrackSelection(track.id)
                            } else {
                                onLocalTrackSelected(track)
                            }
                        },
                        onLongPress = { openSelection(track.id) },
                        onToggleSelection = {
                            toggleTrackSelection(track.id)
                        },
                        onUpload = { onUploadTrack(track.id) },
                    )
                }
            }
        }

            // Drawn as a sibling of the LazyColumn inside the Box, so it floats above the list
            // instead of scrolling with it.
            if (isSelectingTracks) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = appSurfaceElevated.copy(alpha = 0.98f),
                    shadowElevation = 12.dp,
                ) {
                    // The bar gets both the visible tracks and the full filtered list, and
                    // replaces the selection wholesale through onSelectionChange.
                    TrackSelectionBar(
                        uiState = uiState,
                        displayTracks = displayTracks,
                        allTracks = localTracksForDisplay,
                        selectedTrackIds = selectedTrackIds,
                        onSelectionChange = { selectedTrackIds = it },
                        onCancel = {
                            selectedTrackIds = emptySet()
                            isSelectingTracks = false
                        },
                        onMerge = { showsMergePreview = true },
                        onDelete = { uploadedCount ->
                            sharedSelectedCount = uploadedCount
                            hasUploadedSelected = uploadedCount > 0
                            showDeleteConfirmation = true
                        },
                    )
                }
            }
        }
    } else {
        // Shows every non-downloaded track in the filtered list on the all-tracks map. Merged
        // tracks are included here because only isDownloaded is checked.
        val unDownloadedOnly = localTracksForDisplay.filter { !it.isDownloaded }
        AllTracksMapScreen(
            tracks = unDownloadedOnly,
            onClose = onCloseAllTracksMap,
        )
    }

    // When any selected track is uploaded, two buttons are offered (cloud and local); otherwise
    // there is a single confirm. Every delete button clears the selection, leaves selection mode
    // and closes all merge and delete dialogs.
    if (showDeleteConfirmation) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation = false },
            confirmButton = {
                if (hasUploadedSelected) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // If onDeleteCloudTracks is null, this button only clears the selection
                        // and closes the dialog, without invoking any deletion.
                        Button(
                            onClick = {
                                onDeleteCloudTracks?.invoke(selectedTrackIds)
                                selectedTrackIds = emptySet()
                                isSelectingTracks = false
                                showsMergePreview = false
                                showsMergeModeDialog = false
                                showDeleteConfirmation = false
                            },
                            colors = if (sharedSelectedCount > 0) {
                                ButtonDefaults.buttonColors(
                                    containerColor = appAccentRed,
                                    contentColor = Color.White,
                                )
                            } else {
                                ButtonDefaults.buttonColors()
                            },
                        ) { Text("删除云端", fontSize = 13.sp) }
                        Button(
                            onClick = {
                                onDeleteTracks(selectedTrackIds)
                                selectedTrackIds = emptySet()
                                isSelectingTracks = false
                                showsMergePreview = false
                                showsMergeModeDialog = false
                                showDeleteConfirmation = false
                            },
                        ) { Text("删除本地", fontSize = 13.sp) }
                    }
                } else {
                    Button(
                        onClick = {
                            onDeleteTracks(selectedTrackIds)
                            selectedTrackIds = emptySet()
                            isSelectingTracks = false
                            showsMergePreview = false
                            showsMergeModeDialog = false
                            showDeleteConfirmation = false
                        },
                    ) { Text("确认删除", color = appTextPrimary) }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmation = false }) {
                    Text("取消", color = appTextPrimary)
                }
            },
            title = { Text("删除运动记录", color = appTextPrimary) },
            text = {
                val message = if (hasUploadedSelected) {
                    "${sharedSelectedCount}条运动记录已上传至云端，请选择删除方式。"
                } else {
                    "确认删除 ${selectedTrackIds.size} 条轨迹记录？"
                }
                Text(message, color = appTextPrimary, fontSize = 13.sp)
            },
            containerColor = appSurface,
        )
    }

    // The dialog is full width because the platform default width is turned off. Picking a date
    // sets the list filter and closes the dialog in one step.
    if (showCalendarDialog) {
        Dialog(
            onDismissRequest = { showCalendarDialog = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                modifier = Modifier
                    .padding(12.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = appSurface,
                shadowElevation = 10.dp,
            ) {
                // Only days that have a non-downloaded, non-merged ride are offered as selectable
                // dates.
                CalendarTermsContent(
                    availableDates = sortedRideDates,
                    selectedDate = selectedDate,
                    displayedMonth = displayedMonth,
                    onDateSelected = {
                        selectedDate = it
                        showCalendarDialog = false
                    },
                    onMonthChange = { displayedMonth = it },
                    onDismiss = { showCalendarDialog = false },
                )
            }
        }
    }

    // Tracks are looked up in the unfiltered localTracks, so selections stay valid whatever day
    // filter is active. Sorting by the startedAt string puts them in chronological order for ISO
    // timestamps.
    if (showsMergePreview) {
        val selectedTracks = localTracks
            .filter { selectedTrackIds.contains(it.id) }
            .sortedBy { it.startedAt }

        // First merge step. It only previews; nothing is merged until the mode dialog confirms.
        AlertDialog(
            onDismissRequest = { showsMergePreview = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (selectedTrackIds.size >= 2) {
                            showsMergePreview = false
                            deleteOriginalWhenMerge = false
                            showsMergeModeDialog = true
                        }
                    },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    enabled = selectedTrackIds.size >= 2,
                ) {
                    Text("下一步")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showsMergePreview = false },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) {
                    Text("取消")
                }
            },
            title = { Text("合并记录", color = appTextPrimary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                    if (selectedTracks.size >= 2) {
                        // The preview figures are plain sums of each track's totals. For example,
                        // 12.3 km plus 8.0 km shows 20.3 km, and 300 points plus 200 points shows
                        // 500.
                        val mergedDistance = selectedTracks.sumOf { it.totalDistanceMeters }
                        val mergedDuration = selectedTracks.sumOf { it.durationSeconds }
                        val mergedPointCount = selectedTracks.sumOf { it.pointCount }
                        Text(
                            text = "合并后记录",
                            color = appTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // The merged title joins the trimmed titles with "+" in start order, so
                        // "Morning " and "Evening" become "Morning+Evening".
                        MergedTrackTitleText(
                            selectedTracks.joinToString("+") { it.title.trim() },
                            Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = "由 ${selectedTracks.size} 条记录合并，合并后会保留原记录。",
                            color = appAccentCyan,
                            fontSize = 12.sp,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            MiniStat("点数", mergedPointCount.toString())
                            MiniStat("里程", formatDistance(mergedDistance))
                            MiniStat("时长", formatDuration(mergedDuration))
                        }
                        Text(
                            text = "包含记录",
                            color = appTextPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        selectedTracks.forEach { track ->
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    text = track.title,
                                    color = appTextPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Uses startedAt as the end when a track has no endedAt, so the
                                // date range is never empty.
                                Text(
                                    text = "${formatDate(track.startedAt)} 至 ${formatDate(track.endedAt ?: track.startedAt)}",
                                    color = appTextSecondary,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    } else {
                        Text(
                            text = "至少选择两条记录才能合并。",
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            containerColor = appSurface,
        )
    }

    // Second merge step. Confirming passes the selected ids and the switch value to onMergeTracks,
    // then clears the selection. "Back" only closes this dialog; it does not reopen the preview,
    // and the selection is kept.
    if (showsMergeModeDialog) {
        AlertDialog(
            onDismissRequest = {
                showsMergeModeDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (selectedTrackIds.size >= 2) {
                            onMergeTracks(selectedTrackIds, deleteOriginalWhenMerge)
                            selectedTrackIds = emptySet()
                            isSelectingTracks = false
                            showsMergeModeDialog = false
                        }
                    },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    enabled = selectedTrackIds.size >= 2,
                ) {
                    // The label follows the switch, so the user sees whether the originals will be
                    // deleted before confirming.
                    Text(if (deleteOriginalWhenMerge) "合并并删除原记录" else "完成合并")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showsMergeModeDialog = false },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) {
                    Text("上一步")
                }
            },
            title = { Text("合并方式", color = appTextPrimary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                    Text(
                        text = "是否在合并成功后同时删除原记录？默认保留原记录。",
                        color = appTextPrimary,
                        fontSize = 13.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "同时删除原记录",
                            color = appTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Switch(
                            checked = deleteOriginalWhenMerge,
                            onCheckedChange = { deleteOriginalWhenMerge = it },
                        )
                    }
                }
            },
            containerColor = appSurface,
        )
    }

    // A track is pending when it is not downloaded, not still recording, and has fewer uploaded
    // points than total points. For example, 80 of 120 points uploaded counts as pending.
    val hasPendingUploadTracks = localTracks.any {
        !it.isDownloaded && !it.isRecording && it.uploadedPointCount < it.pointCount
    }
    // All four conditions must hold, and the role must be exactly the string "member".
    val showAutoUploadPrompt = !uiState.autoUploadPromptDismissed &&
        !uiState.autoUploadEnabled &&
        uiState.currentSessionRole == "member" &&
        hasPendingUploadTracks

    // The visibility comes from uiState rather than local state. The prompt stays up, and comes
    // back on the next recomposition, until the callbacks update autoUploadPromptDismissed or
    // autoUploadEnabled in uiState.
    if (showAutoUploadPrompt) {
        AlertDialog(
            onDismissRequest = { onDismissAutoUploadPrompt() },
            confirmButton = {
                Button(
                    onClick = {
                        onEnableAutoUpload(true)
                        onDismissAutoUploadPrompt()
                    },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) {
                    Text("开启自动上传")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { onDismissAutoUploadPrompt() },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) {
                    Text("暂不开启")
                }
            },
            title = { Text("自动上传", color = appTextPrimary) },
            text = {
                Text(
                    text = "有尚未上传的骑行记录，是否开启自动上传？",
                    color = appTextPrimary,
                    fontSize = 13.sp,
                )
            },
            containerColor = appSurface,
        )
    }

    if (showImportIntro) {
        AlertDialog(
            onDismissRequest = { showImportIntro = false },
            confirmButton = {
                Button(
                    onClick = {
                        showImportIntro = false
                        importFileLauncher.launch(arrayOf("application/gpx+xml", "text/xml", "*/*"))
                    },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) {
                    Text("选择文件")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showImportIntro = false },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) {
                    Text("取消")
                }
            },
            title = { Text("导入 GPX", color = appTextPrimary) },
            text = {
                Text(
                    text = "选择一个 GPX 轨迹文件导入为本地记录。",
                    color = appTextPrimary,
                    fontSize = 13.sp,
                )
            },
            containerColor = appSurface,
        )
    }

    // Requires both the flag and the data. Clearing either one, as every close path here does,
    // hides the preview.
    if (showImportPreview && importPreviewData != null) {
        // Captured as a local value, so the button lambdas keep this preview even after
        // importPreviewData is set to null.
        val preview = importPreviewData!!
        AlertDialog(
            onDismissRequest = { showImportPreview = false; importPreviewData = null },
            confirmButton = {
                Button(
                    onClick = {
                        showImportPreview = false
                        onImportGpx(GpxImport.buildLocalRideTrack(preview.result))
                        importPreviewData = null
                        Toast.makeText(context, "已导入：${preview.title}（${preview.pointCount} 个轨迹点）", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) { Text("导入") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showImportPreview = false; importPreviewData = null },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) { Text("取消") }
            },
            title = { Text("导入预览", color = appTextPrimary) },
            text = {
                val previewText = buildString {
                    appendLine("路线名称：${preview.title}")
                    // "%,d" inserts the default locale's grouping separator, so 12345 points reads
                    // as "12,345" in an English locale.
                    appendLine("轨迹点数：${"%,d".format(preview.pointCount)} 点")
                    if (preview.annotationCount > 0) {
                        appendLine("文字标注：${preview.annotationCount} 个")
                    }
                    appendLine("估计距离：${formatDistance(preview.distanceMeters)}")
                    appendLine("记录时间：${formatDate(preview.startedAt)}")
                    appendLine()
                    appendLine("如导入后路线在地图上有偏移，可能是源文件坐标系不匹配")
                    appendLine()
                    append("注意：导入的路线会按轨迹的原记录时间（非导入时间）排序，不会出现在列表顶部，请根据原记录时间翻页查看导入的路线")
                }
                Text(previewText, color = appTextPrimary, fontSize = 13.sp)
            },
            containerColor = appSurface,
        )
    }

    // Shown whenever an import error message exists. Confirming or dismissing clears the message,
    // which closes the dialog.
    if (importError != null) {
        AlertDialog(
            onDismissRequest = { importError = null },
            confirmButton = {
                Button(
                    onClick = { importError = null },
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                ) { Text("确定") }
            },
            title = { Text("导入失败", color = appTextPrimary) },
            text = { Text(importError!!, color = appTextPrimary, fontSize = 13.sp) },
            containerColor = appSurface,
        )
    }
}
