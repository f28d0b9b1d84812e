/*
 * Renders one entry of the local track list as a clickable card: a round selection marker in
 * multi-select mode, a route thumbnail, and the title, subtitle, tags, distance, duration and
 * upload status of a LocalRideTrack. The status text and its colour come from the track's uploaded
 * and total point counts, its last upload error and the caller's isUploading and isShared flags.
 * The thumbnail is first read synchronously from RouteThumbnailCache, then refreshed by a
 * coroutine that builds it on the IO dispatcher. When the track has no cache key or no points, the
 * card asks the caller to load points through onEnsurePoints.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.map.RouteThumbnailCache
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appStatusPositive
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.formatDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onEnsurePoints defaults to a no-op, so callers that omit it never trigger point loading, and the
 * thumbnail stays a placeholder until the track arrives with points.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LocalTrackCard(
    track: LocalRideTrack,
    isUploading: Boolean,
    isShared: Boolean,
    onUpload: () -> Unit,
    isSelected: Boolean,
    isSelecting: Boolean,
    onLongPress: () -> Unit,
    onToggleSelection: () -> Unit,
    onClick: () -> Unit,
    onEnsurePoints: (String) -> Unit = {}
) {
    // 已分享，或已上传点数不少于总点数（且总点数大于 0）时视为已上传
    val isFullyUploaded = isShared || 
        (track.uploadedPointCount >= track.pointCount && track.pointCount > 0)
    
    // Branches are tested in order and the first match wins. A downloaded track gets an empty
    // string, which hides the status text further down. An upload in progress outranks any stored
    // result. A track with 40 of 100 points uploaded and an earlier error reads as partial sync,
    // because the uploaded count is checked before the error.
    val uploadStatus = when {
        track.isDownloaded -> ""
        isUploading -> "上传中..."
        isFullyUploaded -> "已上传"
        track.uploadedPointCount > 0 -> "部分同步"
        track.lastUploadError != null -> "上传失败"
        else -> "待上传"
    }
    // Follows the same order as the status text but has no downloaded branch, since a downloaded
    // track's empty status is never drawn.
    val uploadStatusColor = when {
        isUploading -> appAccentCyan
        isFullyUploaded -> appStatusPositive
        track.uploadedPointCount > 0 -> appAccentBlue
        track.lastUploadError != null -> appAccentWarning
        else -> appTextSecondary
    }
    val cardShape = RoundedCornerShape(10.dp)
    val cardColors = CardDefaults.cardColors(
        containerColor = if (isSelected) appSurfaceElevated else appSurface
    )
    // Keyed on the mode and both callbacks, so combinedClickable gets the same lambda across
    // recompositions unless one of them changes. In selection mode a tap toggles the selection
    // instead of opening the track.
    val onCardClick = remember(isSelecting, onToggleSelection, onClick) {
        {
            if (isSelecting) onToggleSelection() else onClick()
        }
    }
    Card(
        modifier = Modifier.combinedClickable(
            onLongClick = onLongPress,
            onClick = onCardClick
        ),
        shape = cardShape,
        colors = cardColors
    ) {
        // IntrinsicSize.Min makes the row as tall as its children's minimum intrinsic height. This
        // is what gives the thumbnail's fillMaxHeight a bounded height that matches the text
        // column.
        Row(
            modifier = Modifier
                .padding(12.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
                // 选择框（仅在多选模式下显示）
                if (isSelecting) {
                    // The oversized corner radius turns the 24 dp box into a circle. It is filled
                    // with the accent colour only while selected.
                    Box(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(24.dp)
                            .background(
                                if (isSelected) appAccentCyan else appSurfaceAlt,
                                RoundedCornerShape(999.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSelected) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = "已选择",
                                modifier = Modifier.size(14.dp),
                                tint = appBackground
                            )
                        }
                    }
                }
                
                // 缩略图容器
                val thumbnailCacheKey = remember(track.id, track.pointCount) {
                    // The key may be null, and the effect below handles that case. Because it is
                    // remembered on both id and point count, a track that gains points gets a new
                    // key, and the thumbnail is looked up again.
                    RouteThumbnailCache.cacheKeyForTrack(track.id, track.pointCount)
                }
                // Seeded from the cache so that an already built thumbnail shows on the first
                // frame. The state itself is not keyed, so when the key changes, the effect below
                // is what replaces its value.
                val thumbnail = remember { mutableStateOf(RouteThumbnailCache.getCachedBitmap(thumbnailCacheKey)) }
                val context = LocalContext.current
                val canGenerateThumbnail = track.points.isNotEmpty()

                // 缓存键或轨迹点可用性变化时重新加载缩略图
                LaunchedEffect(thumbnailCacheKey, canGenerateThumbnail) {
                    // Without a key or points nothing can be built. The old image is cleared and
                    // the caller is asked to supply points for this id. When points arrive,
                    // canGenerateThumbnail flips and the effect restarts.
                    if (thumbnailCacheKey == null || !canGenerateThumbnail) {
                        thumbnail.value = null
                        onEnsurePoints(track.id)
                        return@LaunchedEffect
                    }

                    // Re-reading the cache for the current key shows a cached image at once. If
                    // the cache has nothing for this key, the value becomes null, so an image left
                    // from a previous key is not kept while generation runs.
                    thumbnail.value = RouteThumbnailCache.getCachedBitmap(thumbnailCacheKey)
                    // Generation runs off the main thread. If the keys change meanwhile, the
                    // effect is cancelled and this result is never assigned. A null result returns
                    // early and keeps whatever the cache lookup above set.
                    val generatedBitmap = withContext(Dispatchers.IO) {
                        RouteThumbnailCache.ensureThumbnail(
                            context = context,
                            trackId = track.id,
                            pointCount = track.pointCount,
                            points = track.points
                        )
                    } ?: return@LaunchedEffect

                    thumbnail.value = generatedBitmap
                }

                val shape = RoundedCornerShape(12.dp)
                // The thumbnail is 100 dp wide and follows the row height, held between 50 and 75
                // dp. The clip is applied so that the cropped bitmap gets the rounded corners.
                val modifierThumbnail = Modifier
                    .width(100.dp)
                    .fillMaxHeight()
                    .heightIn(min = 50.dp, max = 75.dp)
                    .clip(shape)
                // The placeholder box below uses the same modifier, so the layout keeps its size
                // while the image loads.
                if (thumbnail.value != null) {
                    Image(
                        bitmap = thumbnail.value!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = modifierThumbnail,
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = modifierThumbnail
                            .background(appSurfaceAlt)
                    )
                }
                
                // 文字内容
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight gives the title all the width the badges leave, so the badges
                        // stay at the end of the line and the title is cut to one line.
                        DiaryTrackTitleText(
                            track = track,
                            modifier = Modifier.weight(1f),
                            maxLines = 1
                        )
                        // Both the shared and downloaded badges are hidden while the track is
                        // still recording, and both can show at once.
                        if (!track.isRecording && isShared) {
                            Text(
                                text = "已分享",
                                modifier = Modifier
                                    .background(appStatusPositive.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = appStatusPositive,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        if (!track.isRecording && track.isDownloaded) {
                            Text(
                                text = "已下载",
                                modifier = Modifier
                                    .background(appStatusPositive.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = appStatusPositive,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Blank subtitles are skipped entirely rather than leaving an empty two-line
                    // gap.
                    if (track.subtitle.isNotBlank()) {
                        Text(
                            text = track.subtitle,
                            color = appTextSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                    // Tags are joined into one ellipsised line, for example ["commute", "night"]
                    // becomes "commute / night".
                    if (track.tags.isNotEmpty()) {
                        Text(
                            text = track.tags.joinToString(" / "),
                            color = appAccentBlue,
                            fontSize = 11.sp,
                            lineHeight = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Distance and duration go through the shared formatting helpers, and the
                        // duration carries a leading separator dot.
                        Text(
                            text = formatDistance(track.totalDistanceMeters),
                            color = appTextSecondary,
                            fontSize = 11.sp,
                            lineHeight = 13.sp
                        )
                        Text(
                            text = "· ${formatDuration(track.durationSeconds)}",
                            color = appTextSecondary,
                            fontSize = 11.sp,
                            lineHeight = 13.sp
                        )
                        // Downloaded tracks skip this, because their status was set to the empty
                        // string above.
                        if (uploadStatus.isNotEmpty()) {
                            Text(
                                text = uploadStatus,
                                color = uploadStatusColor,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 13.sp
                            )
                        }
                    }

            }
        }
    }
}
