/*
 * Renders the detail page for one public route as a single vertically scrolling Compose column: a
 * top bar, a tappable map preview, an info card, optional annotation and tag cards, like and
 * favorite buttons, a download card, an optional route-follow card and a comment section. The
 * caller owns all server data and every side effect. This screen only reads `detail` and the
 * status flags, and reports user intent through the lambda parameters. Local state holds the
 * comment draft, the reply target, a pending comment id and the report dialog's target. Two
 * dialogs are composed after the main column, so they draw above it whenever their state is set.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.ui.components.CommentRow
import com.elnedex.ridediary.ui.components.CommentEditor
import com.elnedex.ridediary.ui.components.DetailStats
import com.elnedex.ridediary.ui.map.MapTextMarker
import com.elnedex.ridediary.ui.map.RoutePreviewOsMdroid
import com.elnedex.ridediary.ui.map.sortedByTrackOrder
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBorderSubtle
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appStatusOwn
import com.elnedex.ridediary.ui.theme.appStatusPositive
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.groupComments

/**
 * Shown in the download card only when `isMemberSession` is false, under the fixed download
 * explanation.
 */
private const val GUEST_MODE_DOWNLOAD_NOTICE = "游客模式可查看路线，注册并登录账号后可免费下载到手机跟着跑。"
/**
 * Shown in the interaction card for guests. That text is clipped to a single line (`maxLines =
 * 1`), so longer wording would be cut off there.
 */
private const val GUEST_MODE_ROUTE_NOTICE = "游客模式可查看路线，登录会员后可点赞和收藏。"

/**
 * `FlowRow` in the tag card is still an experimental layout API, so the whole composable opts in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(
    detail: PublicTrackDetail,
    isMutating: Boolean,
    isDownloading: Boolean,
    isMemberSession: Boolean,
    canDownload: Boolean,
    isOwnTrack: Boolean,
    isLocallyDownloaded: Boolean = false,
    nearbyDistanceMeters: Double?,
    extraText: String?,
    onBack: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSubmitComment: (String, String?) -> Unit,
    onReport: (String) -> Unit = {},
    currentUserId: String? = null,
    onDownload: () -> Unit,
    showRouteFollow: Boolean,
    onOpenMap: () -> Unit,
    onOpenRouteFollow: () -> Unit,
    onOwnerSelected: (String) -> Unit,
    onRefreshLocation: () -> Unit,
    onReportContent: (targetType: String, targetId: String, reason: String) -> Unit = { _, _, _ -> },
    onSwitchSource: () -> Unit = {}
) {
    // The comment draft is keyed on the track id, so opening another route starts with an empty
    // input instead of carrying over text typed for the previous one.
    val commentInput = remember(detail.track.id) { mutableStateOf("") }
    // Filled by a comment row's reply action with that comment's `id`, then passed as the second
    // argument of `onSubmitComment`. Null means a top-level comment.
    val replyToUserId = remember(detail.track.id) { mutableStateOf<String?>(null) }
    // Label shown by `CommentEditor` while a reply is pending. It is always set and cleared
    // together with `replyToUserId`.
    val replyToName = remember(detail.track.id) { mutableStateOf<String?>(null) }
    // Non-null while the delete confirmation dialog at the bottom is open; it holds the id of the
    // comment the user tapped.
    val deleteCommentId = remember(detail.track.id) { mutableStateOf<String?>(null) }
    // Report state uses `rememberSaveable` without a key, so an open report dialog and its target
    // survive rotation or process recreation. Unlike the comment state, it is not reset by a
    // change of track id.
    val showReportDialog = rememberSaveable { mutableStateOf(false) }
    // Either "track" or "comment". It is passed unchanged as the first argument of
    // `onReportContent`, and the track flag button and each comment row set it just before opening
    // the dialog.
    val reportTargetType = rememberSaveable { mutableStateOf("track") }
    // Starts empty and is always overwritten with a real track or comment id before
    // `showReportDialog` becomes true.
    val reportTargetId = rememberSaveable { mutableStateOf("") }

    // Recomputed only when the owner name or vehicle changes. The uploader row below uses this
    // value only as a null check, then builds its own styled text from the same fields.
    val uploaderLine = remember(detail.track.ownerDisplayName, detail.track.ownerVehicleModel) {
        // Trimming before the blank check means a name of only spaces counts as missing.
        val ownerName = detail.track.ownerDisplayName?.trim().orEmpty()
        val ownerVehicle = detail.track.ownerVehicleModel?.trim().orEmpty()
        // With no usable owner name the result is null and the uploader row is hidden, even if a
        // vehicle model exists.
        if (ownerName.isBlank()) null else {
            // Example: name " Li " and vehicle "X1" give "分享者：Li · X1"; a blank vehicle drops the
            // " · " part.
            if (ownerVehicle.isNotBlank()) "分享者：$ownerName · $ownerVehicle" else "分享者：$ownerName"
        }
    }

    // Annotations are reordered along the track's point list, using each annotation's latitude and
    // longitude as the lookup coordinates. Both map markers and the list card use this one
    // ordering, so their numbers match.
    val sortedAnnotations = remember(detail.annotations, detail.points) {
        // The two lambdas tell the generic `sortedByTrackOrder` how to read a position from an
        // annotation.
        detail.annotations.sortedByTrackOrder(detail.points, { it.latitude }, { it.longitude })
    }
    // Cached on `sortedAnnotations`, which itself only changes when annotations or points change,
    // so the markers are not rebuilt on unrelated recompositions.
    val annotationMarkers = remember(sortedAnnotations) {
        // Marker labels are 1-based positions in the sorted list, matching the numbered badges in
        // the annotation card. A null note falls back to "标注"; a blank note is kept as is here.
        sortedAnnotations.mapIndexed { index, item ->
            MapTextMarker(
                item.latitude,
                item.longitude,
                (index + 1).toString(),
                item.note ?: "标注"
            )
        }
    }

    // ── 地图高度：约屏幕 2/3 宽度的横向比例，确保不超出屏幕 ──
    val configuration = LocalConfiguration.current
    // Configuration sizes are plain ints in dp, converted here so they can be mixed with other
    // `Dp` values.
    val screenWidthDp = configuration.screenWidthDp.dp
    // The height is needed only as the cap in the formula below.
    val screenHeightDp = configuration.screenHeightDp.dp
    // The map takes two thirds of the usable width (screen width minus 24dp of horizontal
    // padding), capped at 45% of screen height. Portrait 400×800dp: (400−24)×2/3 ≈ 250.7dp against
    // 360dp, so about 250.7dp. Landscape 800×400dp: 517.3dp against 180dp, so 180dp.
    val mapHeight = minOf((screenWidthDp - 24.dp) * 2f / 3f, screenHeightDp * 0.45f)

    // The whole page scrolls as one column, so the comment list is composed eagerly rather than
    // lazily. Very long threads all compose at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .verticalScroll(rememberScrollState())
    ) {
        // ── 顶部导航栏：返回 + 标题 + 分享 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The back button is pinned to the start of the bar. The title is centred
            // independently of it, so a long title may overlap the buttons instead of pushing them
            // aside.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .height(32.dp)
                    .align(Alignment.CenterStart),
                shape = RoundedCornerShape(999.dp),
                border = null,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = appSurfaceElevated.copy(alpha = 0.92f)
                )
            ) { Text("← 返回") }
            // The title depends only on `isOwnTrack`, which separates the owner's own route from
            // one shared by someone else.
            Text(
                if (isOwnTrack) "本地路线详情" else "分享的路线详情",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                color = appTextPrimary
            )
            // This button's label reads "分享" (share), but its tap invokes `onSwitchSource`; what
            // happens next is decided by the caller.
            OutlinedButton(
                onClick = onSwitchSource,
                modifier = Modifier.align(Alignment.CenterEnd),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, appBorderSubtle),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = appBackground.copy(alpha = 0.75f)
                )
            ) {
                // A smaller font keeps this button compact next to the centred title.
                Text("分享", fontSize = 12.sp)
            }
        }

        // ── 地图预览（屏幕约2/3宽度的横向比例）──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(mapHeight)
                .padding(horizontal = 12.dp)
        ) {
            // Uses `renderPoints` when present and otherwise falls back to the raw `points`.
            // Annotation ordering above always uses `points`.
            RoutePreviewOsMdroid(
                points = detail.renderPoints ?: detail.points,
                markers = annotationMarkers,
                colorHex = "#2979FF",
                modifier = Modifier.fillMaxSize()
            )
            // This transparent box fills the map area and is composed after the preview, so it
            // sits on top and takes taps. Any tap on the preview opens the full map through
            // `onOpenMap` instead of going to the map itself.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(onClick = onOpenMap)
            )
        }

        // Holds every card below the map with uniform spacing; the horizontal padding matches the
        // map's 12dp inset.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
        ) {
            // ── 信息卡片 ──
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = appSurface)
            ) {
                // Info card content. The status badge, meta row, uploader, description, stats and
                // source notice are stacked with the theme's spacing.
                Column(
                    modifier = Modifier.padding(appCardPadding),
                    verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
                ) {
                    // 状态标签行
                    if (isOwnTrack) {
                        // The "own" badge takes priority: when `isOwnTrack` is true, the
                        // downloaded badge is not shown even if `isLocallyDownloaded` is also
                        // true.
                        Text(
                            text = "自己的",
                            fontSize = 12.sp,
                            lineHeight = 15.sp,
                            color = appStatusOwn,
                            modifier = Modifier
                                .background(appStatusOwn.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            fontWeight = FontWeight.Bold
                        )
                    } else if (isLocallyDownloaded) {
                        // Shown only for routes that are not the user's own and are already stored
                        // locally.
                        Text(
                            text = "已下载",
                            fontSize = 12.sp,
                            lineHeight = 15.sp,
                            color = appStatusPositive,
                            modifier = Modifier
                                .background(appStatusPositive.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // 路线编号 + 附近点距离
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A route number of zero or below is treated as absent and adds no text.
                        val numPart = detail.track.routeNumber.takeIf { it > 0 }?.let { "路线编号$it" }
                        // Distance to the nearest track point, when the caller knows the user's
                        // location; null omits this part.
                        val distPart = nearbyDistanceMeters?.let { dist ->
                            when {
                                // Kilometres are truncated, not rounded: 1500m gives 1.5, and
                                // `toInt` gives "1km". 999.9m stays in the metre branch and shows
                                // as "999m".
                                dist >= 1000.0 -> "最近点直线距离您${(dist / 1000).toInt()}km"
                                else -> "最近点直线距离您${dist.toInt()}m"
                            }
                        }
                        // Joins only the parts that exist, so a route with number 7 and no
                        // distance shows just "路线编号7".
                        val metaText = listOfNotNull(numPart, distPart).joinToString(" ")
                        // When both parts are missing, the text is skipped entirely, and the
                        // spacer still pushes the report link to the end.
                        if (metaText.isNotBlank()) {
                            // The accent colour sets route number and distance apart from the body
                            // text below.
                            Text(
                                metaText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = appAccentBlue
                            )
                        }
                        // The weighted spacer takes all leftover width, so the report link always
                        // sits at the right edge of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        // 举报按钮
                        Row(
                            modifier = Modifier.clickable {
                                // Marks the report as being about the whole track, not a comment;
                                // the same dialog serves both cases.
                                reportTargetType.value = "track"
                                // The track id is captured when tapped, so the report targets the
                                // route shown at that moment.
                                reportTargetId.value = detail.track.id
                                // Setting this flag composes the reason dialog at the end of this
                                // function.
                                showReportDialog.value = true
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon is decorative next to the text label but keeps its own
                            // content description for accessibility.
                            Icon(
                                imageVector = Icons.Rounded.Flag,
                                contentDescription = "举报",
                                modifier = Modifier.size(16.dp),
                                tint = appTextSecondary
                            )
                            // A small gap so the flag icon and its label read as one control.
                            Spacer(modifier = Modifier.width(2.dp))
                            // The secondary colour keeps the report link visually quieter than the
                            // route info.
                            Text("举报", fontSize = 12.sp, color = appTextSecondary)
                        }
                    }

                    // 上传者信息行
                    if (uploaderLine != null) {
                        // The name and vehicle are rebuilt from the raw fields rather than from
                        // `uploaderLine`, so that only the name span can use the primary colour.
                        Text(
                            buildAnnotatedString {
                                // This prefix stays in the secondary colour set on the Text.
                                append("分享者：")
                                // Only the owner name switches to the primary colour; `pop()`
                                // restores the outer style for the vehicle.
                                pushStyle(SpanStyle(color = appTextPrimary))
                                // The owner name is trimmed here just as in `uploaderLine`, so
                                // both show the same value.
                                append(detail.track.ownerDisplayName?.trim().orEmpty())
                                // Ends the name style so the separator and vehicle use the
                                // secondary colour.
                                pop()
                                // The vehicle and its separator are appended only when the trimmed
                                // model is not blank, following the same rule as `uploaderLine`.
                                detail.track.ownerVehicleModel?.trim()?.takeIf { it.isNotBlank() }?.let { vehicle ->
                                    append(" · ")
                                    // The vehicle model is appended without trimming again, since
                                    // the chain above already trimmed it.
                                    append(vehicle)
                                }
                            },
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = appTextSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOwnerSelected(detail.track.ownerUserId) }
                        )
                    }

                    // 路线描述
                    Text(
                        detail.track.description ?: "作者暂无对路线描述",
                        fontSize = 13.sp,
                        color = appTextPrimary,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // 统计数据
                    DetailStats(track = detail.track)

                    // 版权 + 数据来源
                    val source = detail.track.source?.takeIf { it.isNotBlank() }
                    // Blank sources were turned into null just above, so a whitespace-only source
                    // takes the plain disclaimer branch.
                    if (source != null) {
                        // `sourceDisplayText` maps the stored source string to the label shown
                        // after "路线来源：".
                        val sourceText = sourceDisplayText(source)
                        // Source and disclaimer share one row so they read as a single sentence.
                        Row {
                            // The source label uses the primary colour; the disclaimer next to it
                            // is secondary.
                            Text(
                                "路线来源：$sourceText",
                                fontSize = 11.sp,
                                color = appTextPrimary
                            )
                            // The leading two spaces separate the disclaimer from the source label
                            // within the row.
                            Text(
                                "  路线信息由用户提供，仅供参考。",
                                fontSize = 11.sp,
                                color = appTextSecondary
                            )
                        }
                    } else {
                        // With no source, only the disclaimer line is shown.
                        Text(
                            "路线信息由用户提供，仅供参考。",
                            fontSize = 11.sp,
                            color = appTextSecondary
                        )
                    }
                }
            }

            // ── 地点标注卡片 ──
            if (detail.annotationsEnabled && sortedAnnotations.isNotEmpty()) {
                // Shown only when the detail enables annotations and at least one exists. The map
                // markers are built regardless of `annotationsEnabled`.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
                ) {
                    // Lists every annotation with a numbered badge followed by its text.
                    Column(
                        modifier = Modifier.padding(appCardPadding),
                        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
                    ) {
                        // Section heading for the annotation list.
                        Text(
                            "地点标注",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = appTextPrimary
                        )
                        // The index here matches the marker index because both come from
                        // `sortedAnnotations`, so badge "3" is map marker "3".
                        sortedAnnotations.forEachIndexed { index, annotation ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(appSurface, RoundedCornerShape(10.dp))
                                    .padding(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(appColumnSpacing),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Fixed 22dp circle, since the 999dp corner radius turns the
                                // square into a circle. The number is centred inside it.
                                Box(
                                    modifier = Modifier
                                        .size(22.dp)
                                        .background(appAccentWarning, RoundedCornerShape(999.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // This 1-based label must stay in step with the marker label
                                    // built in `annotationMarkers`.
                                    Text(
                                        (index + 1).toString(),
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                }
                                // The column leaves room for more lines per annotation; at present
                                // it holds only the note text.
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Unlike the map marker, a blank note is also replaced here:
                                    // "图片标注" when the annotation has media, otherwise "地点标注".
                                    val note = annotation.note?.takeIf { it.isNotBlank() }
                                        ?: if (annotation.hasMedia) "图片标注" else "地点标注"
                                    // The chosen note or fallback label.
                                    Text(
                                        note,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = appTextPrimary
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── 路线标签卡片 ──
            if (detail.track.tags.isNotEmpty()) {
                // The tag card is omitted when the track has no tags.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
                ) {
                    // Heading above a wrapping row of tag chips.
                    Column(
                        modifier = Modifier.padding(appCardPadding),
                        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
                    ) {
                        // Section heading for the tags.
                        Text(
                            "路线标签",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = appTextPrimary
                        )
                        // `FlowRow` wraps chips onto new lines when the width runs out, with 6dp
                        // gaps both ways.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Tags are shown in the order the track lists them, one pill-shaped
                            // chip each.
                            detail.track.tags.forEach { tag ->
                                Text(
                                    tag,
                                    fontSize = 12.sp,
                                    color = appTextPrimary,
                                    modifier = Modifier
                                        .background(appSurface, RoundedCornerShape(999.dp))
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                )
                            }
                        }
                    }
                }
            }

            // ── 互动卡片 ──
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
            ) {
                // Interaction card with the like and favorite toggles.
                Column(
                    modifier = Modifier.padding(appCardPadding),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Section heading for likes and favorites.
                    Text(
                        "互动",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = appTextPrimary
                    )
                    // Guests see why both buttons below are disabled.
                    if (!isMemberSession) {
                        // Single line, so a long notice is clipped.
                        Text(
                            GUEST_MODE_ROUTE_NOTICE,
                            fontSize = 11.sp,
                            color = appTextSecondary,
                            maxLines = 1
                        )
                    }
                    // Both buttons share the row's width equally through `weight(1f)`.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(appColumnSpacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Disabled for guests and while `isMutating` is true, so a second toggle
                        // cannot be sent while one is still running. The screen never flips
                        // `isLiked` itself; the label changes only when the caller supplies new
                        // detail.
                        Button(
                            onClick = onToggleLike,
                            modifier = Modifier.weight(1f).height(36.dp),
                            enabled = isMemberSession && !isMutating
                        ) {
                            // Shows the current state word followed by the count, for example "已点赞
                            // 12".
                            Text("${if (detail.track.isLiked) "已点赞" else "点赞"} ${detail.track.likeCount}")
                        }
                        // Uses the same enabling rule as the like button, because both go through
                        // the shared `isMutating` flag.
                        Button(
                            onClick = onToggleFavorite,
                            modifier = Modifier.weight(1f).height(36.dp),
                            enabled = isMemberSession && !isMutating
                        ) {
                            // Shows the favorite state word and count, in the same format as the
                            // like button.
                            Text("${if (detail.track.isFavorited) "已收藏" else "收藏"} ${detail.track.favoriteCount}")
                        }
                    }
                }
            }

            // ── 下载卡片 ──
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
            ) {
                // Download card. Its button state and label come from membership, the download
                // flag, `canDownload` and ownership.
                Column(
                    modifier = Modifier.padding(appCardPadding),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Section heading for downloading.
                    Text(
                        "下载",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = appTextPrimary
                    )
                    // Fixed explanation shown to every user.
                    Text(
                        "将路线轨迹下载到手机，即可跟着这条路线跑。",
                        fontSize = 12.sp,
                        color = appTextSecondary
                    )
                    // The guest download notice is added only when there is no member session.
                    if (!isMemberSession) {
                        // Uses `GUEST_MODE_DOWNLOAD_NOTICE`, which is not clipped to one line.
                        Text(
                            GUEST_MODE_DOWNLOAD_NOTICE,
                            fontSize = 11.sp,
                            color = appTextSecondary
                        )
                    }
                    // Enabled only for a member who is not already downloading and whose
                    // `canDownload` is true. `isOwnTrack` and `isLocallyDownloaded` do not enter
                    // this condition, so the caller decides them through `canDownload`.
                    Button(
                        onClick = onDownload,
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = appButtonMinHeight),
                        enabled = isMemberSession && !isDownloading && canDownload
                    ) {
                        // The label picks the first matching case, so the order matters.
                        Text(
                            when {
                                // Checked first, so an active download always shows progress text
                                // whatever the other flags say.
                                isDownloading -> "下载中…"
                                // A guest who is not downloading sees the sign-in prompt ahead of
                                // every other reason.
                                !isMemberSession -> "登录后下载"
                                // The own-route label comes before the `canDownload` check, so it
                                // wins even when both would apply.
                                isOwnTrack -> "自己的路线"
                                // Covers any remaining case where the caller disallows the
                                // download; otherwise the normal download label is shown.
                                !canDownload -> "无法下载"
                                else -> "下载到手机"
                            }
                        )
                    }
                    // The downloaded note takes priority over the own-route note, following the
                    // same order as the badge in the info card.
                    if (isLocallyDownloaded) {
                        // Tells the user the route is already on the device.
                        Text(
                            "您已下载无需重复下载",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = appStatusPositive
                        )
                    } else if (isOwnTrack) {
                        // Explains that the owner's route comes back through cloud sync rather
                        // than through this download.
                        Text(
                            "自己的路线不能下载，请通过云端同步恢复到本机。",
                            fontSize = 12.sp,
                            color = appTextSecondary
                        )
                    }
                }
            }

            // ── 路线跟随卡片 ──
            if (showRouteFollow) {
                // The follow card exists only when the caller passes `showRouteFollow`. The button
                // itself has no enabling condition.
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
                ) {
                    // Holds a heading and one full-width button.
                    Column(
                        modifier = Modifier.padding(appCardPadding),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Section heading for route follow.
                        Text(
                            "路线跟随",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = appTextPrimary
                        )
                        // Uses the same minimum height as the download button so both cards line
                        // up visually.
                        Button(
                            onClick = onOpenRouteFollow,
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = appButtonMinHeight)
                        ) {
                            // Starting route follow is handled entirely by `onOpenRouteFollow`.
                            Text("开启路线跟随")
                        }
                    }
                }
            }

            // ── 评论区域（在地图预览下方）──
            if (detail.commentsEnabled) {
                // 评论列表
                val threads = remember(detail.comments) {
                    // Builds threads from the flat comment list through the id, parent-id and
                    // creation-time accessors. Each thread exposes a `root` and its `replies`, and
                    // the result is cached until `detail.comments` changes.
                    groupComments(
                        comments = detail.comments,
                        id = { it.id },
                        parentId = { it.parentId },
                        createdAt = { it.createdAt }
                    )
                }
                // An empty-state line replaces the list; the comment editor card below is still
                // shown.
                if (threads.isEmpty()) {
                    // Empty-state text shown in the secondary colour.
                    Text(
                        "还没有评论。",
                        color = appTextSecondary
                    )
                }
                // Each thread draws its root comment at full width, followed by its replies.
                threads.forEach { thread ->
                    val root = thread.root
                    // Compared with `currentUserId` to decide whether the delete action is
                    // offered.
                    val commentOwnerId = root.userId
                    // The arguments are positional: the comment, then report, reply and delete
                    // actions. The delete lambda is null unless the current user id equals the
                    // comment's `userId`, which lets `CommentRow` hide that action.
                    CommentRow(
                        root,
                        {
                            reportTargetType.value = "comment"
                            reportTargetId.value = root.id
                            showReportDialog.value = true
                        },
                        {
                            // The reply target stores the comment's `id`, and `onSubmitComment`
                            // later receives that same value. The display name goes to the
                            // editor's reply label.
                            replyToUserId.value = root.id
                            replyToName.value = root.displayName
                        },
                        if (currentUserId == commentOwnerId) {
                            { deleteCommentId.value = root.id }
                        } else null
                    )
                    // Replies are all drawn at one indent level under their root, whatever their
                    // own parent within the thread.
                    thread.replies.forEach { reply ->
                        val replyOwnerId = reply.userId
                        // The 24dp start padding marks a reply as belonging to the root above it.
                        Box(modifier = Modifier.padding(start = 24.dp)) {
                            // Same wiring as for a root comment, but report, reply and delete all
                            // target this reply's own id.
                            CommentRow(
                                reply,
                                {
                                    reportTargetType.value = "comment"
                                    reportTargetId.value = reply.id
                                    showReportDialog.value = true
                                },
                                {
                                    // Replying to a reply stores the reply's own id, not the
                                    // thread root's id.
                                    replyToUserId.value = reply.id
                                    replyToName.value = reply.displayName
                                },
                                if (currentUserId == replyOwnerId) {
                                    { deleteCommentId.value = reply.id }
                                } else null
                            )
                        }
                    }
                }

                // Card for writing a comment, shown below the list; the whole comment section
                // appears only when `commentsEnabled` is true.
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = appSurface)
                ) {
                    // Stacks the heading, count, guest notice and editor.
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Section heading for comments.
                        Text(
                            "评论",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = appTextPrimary
                        )
                        // The count is the size of the flat list, so replies are included: two
                        // roots with three replies show 5.
                        Text(
                            "已有 ${detail.comments.size} 条评论",
                            fontSize = 13.sp,
                            color = appTextSecondary
                        )
                        // Guests get an extra line explaining why the editor is disabled.
                        if (!isMemberSession) {
                            // Shown only when `isMemberSession` is false.
                            Text(
                                "游客模式可查看评论，登录会员后可发表评论。",
                                fontSize = 12.sp,
                                color = appTextSecondary
                            )
                        }
                        // Arguments in order: current text, enabled flag (member and not
                        // mutating), text-change handler, submit handler, reply label and
                        // cancel-reply handler.
                        CommentEditor(
                            commentInput.value,
                            isMemberSession && !isMutating,
                            { commentInput.value = it },
                            {
                                // Submits the draft together with the current reply target, or
                                // null for a top-level comment. The screen does not check for
                                // blank text here.
                                onSubmitComment(commentInput.value, replyToUserId.value)
                                // The draft is cleared right after handing it to the caller, so it
                                // is gone even if the caller's request later fails.
                                commentInput.value = ""
                                // Resets the reply target so the next comment is top-level again.
                                replyToUserId.value = null
                                // Clearing the name also removes the reply label from the editor.
                                replyToName.value = null
                            },
                            replyToName.value,
                            {
                                // Cancelling a reply clears the reply target.
                                replyToUserId.value = null
                                // Removes the reply label from the editor.
                                replyToName.value = null
                                // Cancelling a reply also throws away the typed draft.
                                commentInput.value = ""
                            }
                        )
                    }
                }
            }
        }
    }

    // ── 举报理由选择弹窗 ──
    if (showReportDialog.value) {
        // Each pair is the value sent to `onReportContent` and the label shown next to its radio
        // button.
        val reasons = listOf(
            "spam" to "垃圾广告",
            "inappropriate" to "色情/暴力内容",
            "illegal" to "违法信息",
            "other" to "其他"
        )
        // Declared inside the `if`, so this state leaves composition when the dialog closes. Each
        // time the dialog opens, the choice starts again at "spam".
        val selectedReason = rememberSaveable { mutableStateOf("spam") }
        // Confirm sends the stored target type, target id and chosen reason, then closes the
        // dialog. Dismiss and cancel close it without sending anything.
        AlertDialog(
            onDismissRequest = { showReportDialog.value = false },
            confirmButton = {
                Button(onClick = {
                    onReportContent(reportTargetType.value, reportTargetId.value, selectedReason.value)
                    showReportDialog.value = false
                }) {
                    // Confirm button label.
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showReportDialog.value = false }) {
                    // Cancel button label; it only closes the dialog.
                    Text("取消")
                }
            },
            title = { Text("选择原因") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Instruction line above the list of reasons.
                    Text("请选择举报原因，我们将尽快处理。", fontSize = 12.sp)
                    // Destructures each pair into the value that is sent and the label that is
                    // shown.
                    reasons.forEach { (value, label) ->
                        Row(
                            modifier = Modifier.clickable { selectedReason.value = value },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both the row and the radio button set the same value, so tapping the
                            // label also selects it.
                            RadioButton(
                                selected = selectedReason.value == value,
                                onClick = { selectedReason.value = value }
                            )
                            // The visible Chinese label for each reason.
                            Text(label)
                        }
                    }
                }
            }
        )
    }

    // ── 删除评论二次确认弹窗 ──
    val pendingDeleteId = deleteCommentId.value
    // The id is copied into a local `val` so the confirm lambda keeps a stable non-null value even
    // after the state is cleared.
    if (pendingDeleteId != null) {
        // The dialog title and text say the comment cannot be deleted from here. Its confirm
        // button passes the pending comment id to `onReport` and then closes the dialog, and
        // cancel or dismiss only clear the pending id.
        AlertDialog(
            onDismissRequest = { deleteCommentId.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onReport(pendingDeleteId)
                    deleteCommentId.value = null
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { deleteCommentId.value = null }) { Text("取消") }
            },
            title = { Text("无法删除该评论") },
            text = {
                Text("如果你想删除自己的评论，请私信开发者帮你删除。")
            }
        )
    }
}
