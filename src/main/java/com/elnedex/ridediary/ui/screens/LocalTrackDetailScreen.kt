/*
 * Shows one locally stored ride track: a header with back, GPX export and route-animation buttons,
 * a map preview with numbered annotation markers, then cards for the description, annotations,
 * tags, metadata sync, sharing, route following and point upload. Edit state is kept in
 * rememberSaveable values keyed on track.id, so it survives recreation and starts fresh for
 * another track. All persistent changes leave through the callback parameters; the screen only
 * mirrors the passed-in flags. Animation progress lives in a per-track object held by
 * AnimationGenerationManager, so a generation started here keeps reporting into that object after
 * the screen leaves composition.
 */
package com.elnedex.ridediary.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.components.Notice
import com.elnedex.ridediary.ui.components.customPrivacyTextForMeters
import com.elnedex.ridediary.ui.components.privacyMetersForOption
import com.elnedex.ridediary.ui.components.privacyOptionForMeters
import com.elnedex.ridediary.ui.map.MapTextMarker
import com.elnedex.ridediary.ui.map.RoutePreviewOsMdroid
import com.elnedex.ridediary.ui.map.animation.AnimationGenerationManager
import com.elnedex.ridediary.ui.map.animation.AnimationGenerator
import com.elnedex.ridediary.ui.map.sortedByTrackOrder
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appStatusPositive
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.GpxExport
import com.elnedex.ridediary.ui.utils.TagGroup
import com.elnedex.ridediary.ui.utils.buildLocalTrackDisplayTitle
import com.elnedex.ridediary.ui.utils.formatDate
import com.elnedex.ridediary.ui.utils.localTrackMetricsText
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Downloaded tracks and tracks locked to another member are read-only here: editors, tag chips,
 * upload and share controls are hidden or disabled by checks on track.isDownloaded and
 * isLockedForOtherMember. Several share-card states are created here as MutableState objects and
 * handed to LocalTrackShareContent, so both this screen and that card read and write the same
 * values.
 */
@OptIn(ExperimentalLayoutApi::class, DelicateCoroutinesApi::class)
@Composable
fun LocalTrackDetailScreen(
    track: LocalRideTrack,
    isLoggedIn: Boolean,
    isLockedForOtherMember: Boolean,
    isUploading: Boolean,
    statusMessage: String?,
    message: String?,
    trackTagGroups: List<TagGroup>,
    isRemoteUploaded: Boolean,
    isPublished: Boolean,
    isPublishing: Boolean = false,
    publishedTrack: PublishedTrack?,
    onBack: () -> Unit,
    onUpload: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenRouteFollow: () -> Unit,
    onUpdateSubtitle: (String) -> Unit,
    onUpdateRouteDetail: (String) -> Unit,
    onUpdateTags: (List<String>) -> Unit,
    onPublish: (Int, Int, String) -> Unit,
    onUnpublish: () -> Unit,
    onDismissShareFailure: () -> Unit,
    onUpdateAnnotation: (String, String) -> Unit = { _, _ -> },
    onDeleteAnnotation: (String) -> Unit = {},
    onToggleAnnotations: () -> Unit = {},
    isTogglingAnnotations: Boolean = false,
    onOpenSharer: (String) -> Unit = {},
    currentUserId: String? = null
) {
    // Editor buffers start from the stored track values; the dialogs below copy track.subtitle
    // back into the buffer on cancel so an aborted edit never shows up on the next open.
    var editableSubtitle by rememberSaveable(track.id) { mutableStateOf(track.subtitle) }
    var editableRouteDetail by rememberSaveable(track.id) { mutableStateOf(track.routeDetail) }
    var subtitleSaveMessage by rememberSaveable(track.id) { mutableStateOf<String?>(null) }
    var routeDetailSaveMessage by rememberSaveable(track.id) { mutableStateOf<String?>(null) }
    var showsSubtitleEditor by rememberSaveable(track.id) { mutableStateOf(false) }
    var showsRouteDetailEditor by rememberSaveable(track.id) { mutableStateOf(false) }
    // Holds the chip selection as a set so toggling a tag adds or removes it at most once; the
    // "current tags" line reads track.tags instead, so it changes only once the caller feeds back
    // the updated track.
    var selectedTags by rememberSaveable(track.id) { mutableStateOf(track.tags.toSet()) }
    var showsTagSelector by rememberSaveable(track.id) { mutableStateOf(false) }
    // The share-related states are kept as MutableState objects, not only as delegated vars,
    // because the objects themselves are passed to LocalTrackShareContent further down.
    val showsPrivacyOptionsState = rememberSaveable(track.id) { mutableStateOf(false) }
    var showsPrivacyOptions by showsPrivacyOptionsState
    // Trim options start as "0" and the custom texts as empty; the LaunchedEffect below overwrites
    // all four from the published track's trim meters once it runs.
    val startPrivacyTrimOptionState = rememberSaveable(track.id) { mutableStateOf("0") }
    var startPrivacyTrimOption by startPrivacyTrimOptionState
    // The source starts as "self_recorded" and is picked in the share card.
    val selectedSourceState = rememberSaveable(track.id) { mutableStateOf("self_recorded") }
    val selectedSource by selectedSourceState
    val startCustomPrivacyTrimTextState = rememberSaveable(track.id) { mutableStateOf("") }
    var startCustomPrivacyTrimText by startCustomPrivacyTrimTextState
    val endPrivacyTrimOptionState = rememberSaveable(track.id) { mutableStateOf("0") }
    var endPrivacyTrimOption by endPrivacyTrimOptionState
    val endCustomPrivacyTrimTextState = rememberSaveable(track.id) { mutableStateOf("") }
    var endCustomPrivacyTrimText by endCustomPrivacyTrimTextState
    val showsDefaultSubtitleAlertState = rememberSaveable(track.id) { mutableStateOf(false) }
    var showsDefaultSubtitleAlert by showsDefaultSubtitleAlertState
    // Export is a two-step flow: this flag opens a confirm dialog, and only its confirm button
    // starts the system save-document picker.
    var showsExportDialog by rememberSaveable(track.id) { mutableStateOf(false) }

    // 只有本人（或未归属账号）的非下载路线、且至少两个点时才可导出 GPX
    val uploadedByUserId = track.uploadedByUserId
    // Export is allowed only when the track has no owner id, a blank owner id, or the current
    // user's id, is not downloaded, and has at least two points. Example: owner "u1", current user
    // "u2" gives false; owner null with 1 point also gives false because of the point check.
    val canExportGpx = !(
        (uploadedByUserId != null && uploadedByUserId.isNotBlank() && track.uploadedByUserId != currentUserId) ||
            track.isDownloaded || track.pointCount < 2
        )
    val displayTitle = buildLocalTrackDisplayTitle(track)
    val routeDetail = track.routeDetail
    // Computed from the display title and reused twice: as the suggested name in the save picker
    // and as the toast fallback when the chosen URI has no last path segment.
    val exportFilename = GpxExport.buildExportFilename(displayTitle)
    val context = LocalContext.current

    // 动画生成状态由 AnimationGenerationManager 按路线保存
    val animationState = remember { AnimationGenerationManager.getState(track.id) }
    var showsAnimationDialog by remember { mutableStateOf(false) }
    // These locals are delegated to properties of the shared state object, so every read and write
    // here goes straight to that object instead of to composition-local state.
    var isGeneratingAnimation by animationState::isGenerating
    var animationProgress by animationState::progress
    var animationStatusText by animationState::statusText

    // Resets the result and progress, opens the progress dialog, then runs the generator on
    // GlobalScope with the Main dispatcher, so the job is not cancelled when this composable
    // leaves the screen. The generator is stored on the shared state so the dialog's cancel button
    // can reach it.
    val startAnimationGeneration = {
        animationState.completedUri = null
        isGeneratingAnimation = true
        animationProgress = 0f
        animationStatusText = ""
        showsAnimationDialog = true
        GlobalScope.launch(Dispatchers.Main) {
            val generator = AnimationGenerator(context, track)
            animationState.generator = generator
            // The progress callback writes into the shared state; the dialog reads
            // animationProgress and animationStatusText from it.
            val uri = generator.generate { progress, status ->
                animationProgress = progress
                animationStatusText = status
            }
            // A failed result becomes a null URI, so completedUri is non-null only on success;
            // isGenerating is cleared in both cases.
            animationState.completedUri = uri.getOrNull()
            isGeneratingAnimation = false
        }
    }

    // Used only below Android Q when write-storage permission is missing; a granted result starts
    // generation straight away, a refusal shows a long toast and starts nothing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startAnimationGeneration()
        } else {
            Toast.makeText(context.applicationContext, "需要存储权限才能保存动画到相册", Toast.LENGTH_LONG).show()
        }
    }

    // 动画已保存时提示一次并清除 completedUri
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. A URI stored while the screen was
        // away is reported once here and then cleared, so a later re-entry does not show the toast
        // again.
        if (animationState.completedUri != null) {
            Toast.makeText(context, "路线动画已保存到相册", Toast.LENGTH_LONG).show()
            animationState.completedUri = null
        }
    }

    // CreateDocument lets the user pick a target for a GPX mime type file; a null URI means the
    // picker was cancelled and nothing is written.
    val exportGpxLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri ->
        uri?.let {
            try {
                // The GPX text is built only after a target is chosen, from the points,
                // annotations, display title and route detail, and written as UTF-8 bytes.
                val gpxContent = GpxExport.buildGpxXml(track.points, track.annotations, displayTitle, routeDetail)
                // use closes the output stream even when the write throws; such an exception
                // reaches the catch below and shows the failure toast.
                context.contentResolver.openOutputStream(it)?.use { os ->
                    os.write(gpxContent.toByteArray(Charsets.UTF_8))
                }
                val fileName = it.lastPathSegment ?: exportFilename
                Toast.makeText(context, "已导出到 $fileName", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(context, "导出失败，请检查存储空间", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The track counts as uploaded if the server says so or if every local point was sent.
    // Example: 120 of 120 points gives true; a track with 0 points gives false unless
    // isRemoteUploaded is set.
    val isUploaded = isRemoteUploaded || (track.uploadedPointCount >= track.pointCount && track.pointCount > 0)
    // When uploaded, the full point count is shown; otherwise the uploaded count is clamped into
    // 0..pointCount, so a negative stored count shows as 0.
    val uploadedPointDisplayCount = if (isUploaded) track.pointCount else track.uploadedPointCount.coerceIn(0, track.pointCount)
    // Sharing needs at least 5000 meters and 300 seconds; a 4.9 km ride of any length or a 10 km
    // ride of 299 seconds fails.
    val hasEnoughDataForShare = track.totalDistanceMeters >= 5000.0 && track.durationSeconds >= 300.0
    // Every listed condition must hold; being uploaded is not required, so a complete ride that
    // was never uploaded can still be shared.
    val shareEligible = !track.isDownloaded && isLoggedIn &&
        track.pointCount > 0 && hasEnoughDataForShare && !isLockedForOtherMember && !isUploading && !isPublished && !isPublishing
    val annotations = track.annotations
    // Annotations are reordered by their position along track.points, and the result is recomputed
    // only when the annotation list or the points change.
    val displayAnnotations = remember(annotations, track.points) { track.annotations.sortedByTrackOrder(track.points, { it.latitude }, { it.longitude }) }
    // Marker labels are 1-based positions in the sorted list, so the first annotation along the
    // route is "1" and the numbering matches the order in the annotation card.
    val annotationMarkers = remember(displayAnnotations) {
        displayAnnotations.mapIndexed { index, annotation ->
            MapTextMarker(annotation.latitude, annotation.longitude, (index + 1).toString(), annotation.body)
        }
    }

    // The when picks the first matching reason. Example: a logged-out user viewing a downloaded 3
    // km track sees the login message, because that branch comes first.
    val eligibilityMessage = when {
        !isLoggedIn -> "登录会员后可分享"
        track.isDownloaded -> "已下载路线"
        isLockedForOtherMember -> "该路线属于其他会员账号"
        track.totalDistanceMeters < 5000.0 -> "至少 5 公里才可分享"
        track.durationSeconds < 300.0 -> "至少 5 分钟才可分享"
        isUploaded -> "分享路线给其他摩友下载和跟随"
        else -> "上传后可分享路线给其他摩友下载和跟随"
    }
    // The description counts as default when it is blank or exactly equals the fixed placeholder
    // text; any other edit, even a small one, makes this false.
    val hasDefaultSubtitle = track.subtitle == "请把这里改成起点途经点终点及路线的介绍信息作为标题和搜索词" ||
        track.subtitle.isBlank()

    // Keyed on track.id and on both published trim values, so it runs on first show, on a track
    // switch and whenever the server-side trim distances change. It closes all editors, reloads
    // the buffers and tags from the track, and turns the published trim meters into option and
    // custom-text values.
    LaunchedEffect(track.id, publishedTrack?.privacyTrimStartMeters, publishedTrack?.privacyTrimEndMeters) {
        editableSubtitle = track.subtitle
        editableRouteDetail = track.routeDetail
        subtitleSaveMessage = null
        routeDetailSaveMessage = null
        showsSubtitleEditor = false
        showsRouteDetailEditor = false
        selectedTags = track.tags.toSet()
        showsTagSelector = false
        showsPrivacyOptions = false
        // A null publishedTrack makes both values null; privacyOptionForMeters and
        // customPrivacyTextForMeters then decide what the controls start with.
        val startMeters = publishedTrack?.privacyTrimStartMeters
        val endMeters = publishedTrack?.privacyTrimEndMeters
        startPrivacyTrimOption = privacyOptionForMeters(startMeters)
        startCustomPrivacyTrimText = customPrivacyTextForMeters(startMeters)
        endPrivacyTrimOption = privacyOptionForMeters(endMeters)
        endCustomPrivacyTrimText = customPrivacyTextForMeters(endMeters)
    }

    // A non-null message shows the share-failure dialog; both ways out call onDismissShareFailure,
    // so it stays up until the caller clears message.
    if (message != null) {
        AlertDialog(
            onDismissRequest = onDismissShareFailure,
            confirmButton = { TextButton(onClick = onDismissShareFailure) { Text("知道了") } },
            title = { Text("分享失败") },
            text = { Text(message) }
        )
    }

    // 路线描述（点击编辑后弹出对话框）
    if (showsSubtitleEditor && !track.isDownloaded) {
        // Save is enabled only when the trimmed buffer, cut to 50 characters, differs from the
        // stored subtitle, so re-saving the same text or adding only spaces is blocked. The buffer
        // itself is passed to onUpdateSubtitle as typed.
        AlertDialog(
            onDismissRequest = {
                editableSubtitle = track.subtitle
                showsSubtitleEditor = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        onUpdateSubtitle(editableSubtitle)
                        subtitleSaveMessage = "保存成功，描述内容分享后会被搜索"
                        showsSubtitleEditor = false
                    },
                    enabled = editableSubtitle.trim().take(50) != track.subtitle
                ) { Text("保存") }
            },
            dismissButton = {
                OutlinedButton(onClick = {
                    editableSubtitle = track.subtitle
                    subtitleSaveMessage = null
                    showsSubtitleEditor = false
                }) { Text("取消") }
            },
            title = { Text("编辑路线描述") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                    Text("请填写路线的起点、途经点、终点等信息，最多 50 个字。", color = appTextSecondary, fontSize = 12.sp)
                    Text("禁止输入违法违规、涉密敏感或不良信息。", color = Color.Red, fontSize = 12.sp)
                    // onValueChange keeps only the first 50 characters, so pasting 60 characters
                    // stores 50 and the counter below reads 50/50.
                    OutlinedTextField(
                        value = editableSubtitle,
                        onValueChange = { newValue -> editableSubtitle = newValue.take(50) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("起点 - 途经点 - 终点") },
                        singleLine = false,
                        maxLines = 4,
                        minLines = 4
                    )
                    Text(
                        "${editableSubtitle.length}/50",
                        modifier = Modifier.fillMaxWidth(),
                        color = appTextSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        )
    }

    // This file never sets the flag true; its state object is passed to LocalTrackShareContent.
    // The confirm button publishes at once with the current trim and source choices, the other
    // button closes the alert and opens the description editor with a fresh buffer.
    if (showsDefaultSubtitleAlert) {
        AlertDialog(
            onDismissRequest = { showsDefaultSubtitleAlert = false },
            confirmButton = {
                Button(onClick = {
                    showsDefaultSubtitleAlert = false
                    onPublish(
                        privacyMetersForOption(startPrivacyTrimOption, startCustomPrivacyTrimText),
                        privacyMetersForOption(endPrivacyTrimOption, endCustomPrivacyTrimText),
                        selectedSource
                    )
                }) { Text("直接分享") }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showsDefaultSubtitleAlert = false
                        editableSubtitle = track.subtitle
                        subtitleSaveMessage = null
                        showsSubtitleEditor = true
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentWarning, contentColor = Color.White)
                ) { Text("去修改描述") }
            },
            title = { Text("路线描述未修改") },
            text = { Text("当前路线描述为空或仍是默认内容，建议先修改后再分享。") }
        )
    }

    // The whole page scrolls as one column, and the map preview is part of that scroll rather than
    // fixed at the top.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.height(32.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = appSurfaceElevated.copy(alpha = 0.92f)),
                    border = null,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) { Text("返回", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                // The export button is shown only when canExportGpx holds, so the export dialog
                // and the picker cannot be reached for other members' or downloaded tracks.
                if (canExportGpx) {
                    OutlinedButton(
                        onClick = { showsExportDialog = true },
                        modifier = Modifier.height(32.dp),
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = appSurfaceElevated.copy(alpha = 0.92f)),
                        border = null,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                    ) { Text("导出 GPX", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
            Text(
                "本地路线详情",
                modifier = Modifier.align(Alignment.Center),
                color = appTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // The animation button needs at least two points; it checks track.points.size, while
            // export and following check track.pointCount.
            if (track.points.size >= 2) {
                // While a generation runs, a tap only reopens the progress dialog, so a second job
                // cannot start from this button. Below Android Q the storage permission is asked
                // for first; otherwise generation starts directly.
                OutlinedButton(
                    onClick = {
                        if (isGeneratingAnimation) {
                            showsAnimationDialog = true
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ) {
                            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            startAnimationGeneration()
                        }
                    },
                    modifier = Modifier.height(32.dp).align(Alignment.CenterEnd),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = appSurfaceElevated.copy(alpha = 0.92f)),
                    border = null,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) { Text(if (isGeneratingAnimation) "生成中" else "路线动画", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // 动画生成进度弹窗
        if (showsAnimationDialog) {
            // While generating, outside taps are ignored and only the cancel button is shown; once
            // done, only the close button is shown.
            AlertDialog(
                onDismissRequest = { if (!isGeneratingAnimation) showsAnimationDialog = false },
                confirmButton = {
                    if (!isGeneratingAnimation) {
                        TextButton(onClick = { showsAnimationDialog = false }) { Text("关闭") }
                    }
                },
                dismissButton = {
                    if (isGeneratingAnimation) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Cancelling calls cancel on the stored generator, drops the per-track
                            // state from the manager and clears the local flags; the state object
                            // captured by remember is still used until the screen is recomposed
                            // with a new one.
                            TextButton(onClick = {
                                // 取消生成
                                animationState.generator?.cancel()
                                AnimationGenerationManager.removeState(track.id)
                                isGeneratingAnimation = false
                                showsAnimationDialog = false
                            }) { Text("取消") }
                        }
                    }
                },
                title = { Text("生成路线动画") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                        // The estimated video length is shown only while generating and only when
                        // the state holds a positive value.
                        if (isGeneratingAnimation && animationState.estimatedDurationSec > 0) {
                            Text("生成的视频时长约 ${animationState.estimatedDurationSec} 秒", color = appTextSecondary, fontSize = 12.sp)
                        }
                        Text(animationStatusText, color = appTextPrimary, fontSize = 14.sp)
                        LinearProgressIndicator(progress = { animationProgress }, modifier = Modifier.fillMaxWidth())
                    }
                }
            )
        }

        if (showsExportDialog) {
            // Confirming closes this dialog before launching the picker, so the picker result
            // arrives with no dialog open.
            AlertDialog(
                onDismissRequest = { showsExportDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showsExportDialog = false
                            exportGpxLauncher.launch(exportFilename)
                        },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight)
                    ) { Text("选择保存位置") }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = { showsExportDialog = false },
                        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight)
                    ) { Text("取消") }
                },
                title = { Text("导出 GPX") },
                text = { Text("将路线导出为 GPX 文件保存到手机。") },
                containerColor = appSurface
            )
        }

        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
        // The map height is the smaller of two thirds of the padded width and 45 percent of the
        // screen height. Example: a 400 x 800 dp screen gives (400 - 24) * 2/3 = 250.7 dp against
        // 360 dp, so 250.7 dp.
        val mapHeight = minOf((screenWidth - 24.dp) * 2f / 3f, screenHeight * 0.45f)
        Box(modifier = Modifier.fillMaxWidth().height(mapHeight).padding(horizontal = 12.dp)) {
            // The preview is keyed on the marker count, so adding or deleting an annotation
            // rebuilds it; edits that keep the count reuse the existing preview.
            key(annotationMarkers.size) {
                RoutePreviewOsMdroid(
                    points = track.points,
                    markers = annotationMarkers,
                    modifier = Modifier.fillMaxSize(),
                    onOpenMap = onOpenMap
                )
            }
        }

        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An unfinished track with no end time shows its start time on both sides.
                Text("${formatDate(track.startedAt)} 至 ${formatDate(track.endedAt ?: track.startedAt)}", color = appTextSecondary, fontSize = 13.sp)
                Text(localTrackMetricsText(track), color = appTextSecondary, fontSize = 13.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                if (track.isDownloaded) {
                    Text(
                        "已下载",
                        modifier = Modifier
                            .background(appStatusPositive.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = appStatusPositive,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 15.sp
                    )
                    // The sharer row appears only when an owner id exists; a missing display name
                    // falls back to a generic label, and the click passes that owner id to
                    // onOpenSharer.
                    if (track.downloadedFromOwnerUserId != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("分享者：", color = appTextSecondary, fontSize = 12.sp)
                            Text(
                                track.downloadedFromOwnerDisplayName ?: "摩友",
                                modifier = Modifier.clickable { track.downloadedFromOwnerUserId?.let(onOpenSharer) },
                                color = appAccentBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                if (track.isDownloaded) {
                    Text("已下载路线只能查看和用于路线跟随，不能修改路线描述、标签或上传到自己的云端。", color = appTextSecondary, fontSize = 12.sp)
                }
                // The locked notice is skipped for downloaded tracks, which get their own
                // read-only text just above.
                if (!track.isDownloaded && isLockedForOtherMember) {
                    Notice("该路线属于其他会员账号，仅可查看或删除，不能修改、上传或分享。")
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
                ) {
                    Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                        Text("路线描述", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                        Text(
                            text = track.subtitle.ifBlank { "还没有填写路线描述" },
                            color = if (track.subtitle.isBlank()) appTextSecondary else appTextPrimary,
                            fontSize = 13.sp
                        )
                        // The edit button reloads the buffer from the stored subtitle before
                        // opening the dialog, so text left over from an earlier session is
                        // discarded.
                        if (!track.isDownloaded && !isLockedForOtherMember) {
                            Button(onClick = { editableSubtitle = track.subtitle; showsSubtitleEditor = true }, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)) { Text("编辑路线描述") }
                            subtitleSaveMessage?.let { value -> Text(value, color = appStatusPositive, fontSize = 12.sp) }
                        }
                    }
                }

                // The annotation card is shown only when annotations are enabled on the track, and
                // it receives the track-ordered list so its numbering matches the map markers.
                if (track.annotationsEnabled) {
                    TrackAnnotationCard(displayAnnotations, track.isDownloaded, isLockedForOtherMember, onUpdateAnnotation, onDeleteAnnotation)
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
                ) {
                    Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                        Text("路线标签", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                        if (track.tags.isNotEmpty()) {
                            Text("当前标签：${track.tags.joinToString(" / ")}", color = appAccentBlue, fontSize = 12.sp)
                        }
                        if (!track.isDownloaded && !isLockedForOtherMember) {
                            Button(onClick = { showsTagSelector = !showsTagSelector }, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)) {
                                Text(if (showsTagSelector) "收起标签" else "选择标签")
                            }
                            // Each group renders its own chips; the same tag in two groups shares
                            // one selection because selectedTags is a single set.
                            if (showsTagSelector) {
                                trackTagGroups.forEach { group ->
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(group.title, color = appTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                            group.tags.forEach { tag ->
                                                val selected = tag in selectedTags
                                                // A selected chip is removed; an unselected one is
                                                // added only while fewer than 10 are chosen.
                                                // Example: with 10 selected, tapping an eleventh
                                                // leaves the set unchanged but still calls
                                                // onUpdateTags with the same 10.
                                                FilterChip(
                                                    selected = selected,
                                                    onClick = {
                                                        val next = when {
                                                            selected -> selectedTags - tag
                                                            selectedTags.size < 10 -> selectedTags + tag
                                                            else -> selectedTags
                                                        }
                                                        selectedTags = next
                                                        onUpdateTags(next.toList())
                                                    },
                                                    label = { Text(tag, fontSize = 12.sp) }
                                                )
                                            }
                                        }
                                        // The limit note is drawn inside each group, so at 10 tags
                                        // it appears once under every group.
                                        if (selectedTags.size >= 10) {
                                            Text("最多选择 10 个标签", color = appTextSecondary, fontSize = 11.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Downloaded tracks get only the follow card. Own tracks get the metadata sync,
                // share, follow and upload cards below.
                if (track.isDownloaded) {
                    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)) {
                        Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                            Text("路线跟随", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            // Route following needs at least two points, so a one-point track
                            // shows the button disabled.
                            Button(onClick = onOpenRouteFollow, enabled = track.pointCount >= 2, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)) { Text("进入路线跟随") }
                            Text("跟随页会显示绿点、红点和当前位置，并实时提示是否偏离路线。", color = appTextSecondary, fontSize = 12.sp)
                        }
                    }
                }

                if (!track.isDownloaded) {
                    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)) {
                        // The toggling flag and callback go to the sync card, which decides how
                        // annotation syncing is shown and switched.
                        SyncMetadataCardContent(track, isTogglingAnnotations, onToggleAnnotations)
                    }

                    // Publish and unpublish go straight to the caller's callbacks; the trim and
                    // source values are read and changed inside the card through the shared state
                    // objects.
                    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)) {
                        // The share button shows the first failing eligibility reason as its text.
                        // Publishing uploads missing points first, so an upload is not required.
                        LocalTrackShareContent(
                            track = track,
                            isMemberSession = isLoggedIn,
                            hasDefaultSubtitle = hasDefaultSubtitle,
                            canShare = shareEligible,
                            isUploading = isUploading,
                            isUploaded = isUploaded,
                            isLockedForOtherMember = isLockedForOtherMember,
                            isPublishing = isPublishing,
                            shareButtonText = eligibilityMessage,
                            isUnpublishing = false,
                            isTrackShared = isPublished,
                            showsDefaultSubtitleAlertState = showsDefaultSubtitleAlertState,
                            startPrivacyTrimOptionState = startPrivacyTrimOptionState,
                            startCustomPrivacyTrimTextState = startCustomPrivacyTrimTextState,
                            endPrivacyTrimOptionState = endPrivacyTrimOptionState,
                            endCustomPrivacyTrimTextState = endCustomPrivacyTrimTextState,
                            selectedSourceState = selectedSourceState,
                            showsPrivacyOptionsState = showsPrivacyOptionsState,
                            onPublish = onPublish,
                            onUnpublish = onUnpublish
                        )
                    }

                    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)) {
                        Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                            Text("路线跟随", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            Button(onClick = onOpenRouteFollow, enabled = track.pointCount >= 2, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)) { Text("进入路线跟随") }
                            Text("跟随页会显示绿点、红点和当前位置，并实时提示是否偏离路线。", color = appTextSecondary, fontSize = 12.sp)
                        }
                    }

                    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)) {
                        Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                            Text("上传轨迹点", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            // The upload button needs an own, unlocked, idle track with points
                            // still unsent; a track marked uploaded only through isRemoteUploaded
                            // can still be enabled when its local uploaded count is lower.
                            Button(onClick = onUpload, enabled = !track.isDownloaded && !isLockedForOtherMember && !isUploading && track.uploadedPointCount < track.pointCount, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)) {
                                Text(
                                    when {
                                        isUploading -> "上传中…"
                                        isUploaded -> "已上传"
                                        else -> "上传轨迹点"
                                    }
                                )
                            }
                            // The count uses uploadedPointDisplayCount, so a remotely uploaded
                            // track shows all points as sent even if the local counter is lower.
                            Text(
                                text = "已上传 $uploadedPointDisplayCount / ${track.pointCount} 点",
                                color = if (isUploaded) appStatusPositive else appTextSecondary,
                                fontSize = 12.sp
                            )
                            // Last upload time and last error are optional and shown
                            // independently, so both can appear at once.
                            track.lastUploadedAt?.let { lastUploadedAt ->
                                Text("最近上传：${formatDate(lastUploadedAt)}", color = appTextSecondary, fontSize = 12.sp)
                            }
                            track.lastUploadError?.let { lastUploadError ->
                                Text("上传失败：$lastUploadError", color = appAccentWarning, fontSize = 12.sp)
                            }
                            when {
                                // Only one reason line is shown; a downloaded track takes the
                                // first branch, and the locked message appears only for own tracks
                                // locked to another member.
                                track.isDownloaded -> Text("已下载路线不能上传到自己的云端。", color = appTextSecondary, fontSize = 12.sp)
                                isLockedForOtherMember -> Text("该路线属于其他会员账号，不能上传到当前账号云端。", color = appTextSecondary, fontSize = 12.sp)
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }
}
