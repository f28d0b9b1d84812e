/*
 * Draws the upload controls row for a ride diary list: a batch upload button and, for members
 * only, an auto or manual upload toggle, followed by a short-lived toast and a hint row.
 * DeviceStatusCard only renames its inputs and hands them to UploadControlsItem, passing the
 * pending-date value and its setter as the toast's MutableState. All state is owned by the caller:
 * the composable reads uiState and the flags and reports taps through callbacks. The one value it
 * writes is the toast. It sets the toast after a toggle and clears it 2.5 seconds later.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appTextSecondary

import kotlinx.coroutines.delay

/**
 * The diary's upload card: the caller's toast text and collapse flag drive [UploadControlsItem].
 */
@Composable
internal fun LazyItemScope.DeviceStatusCard(
    uiState: RideDiaryUiState,
    localTracks: List<LocalRideTrack>,
    downloadedTrackCount: Int,
    collapseDownloaded: Boolean,
    pendingDate: String?,
    onPendingDateChange: (String?) -> Unit,
    onEnableAutoUpload: (Boolean) -> Unit,
    onUploadAllPendingTracks: () -> Unit,
    onDownloadsCollapsedChange: (Boolean) -> Unit
) {
    // The toast's reads and writes go through pendingDate and onPendingDateChange, so the caller
    // must recompose with the new value for the toast to appear or vanish.
    UploadControlsItem(
        uiState = uiState,
        allLocalTracks = localTracks,
        onToggleAutoUpload = onEnableAutoUpload,
        onUploadAllPendingTracks = onUploadAllPendingTracks,
        autoUploadToast = CallbackState(pendingDate, onPendingDateChange),
        downloadCount = downloadedTrackCount,
        onDownloadsCollapsedChanged = onDownloadsCollapsedChange,
        downloadsCollapsed = collapseDownloaded
    )
}

/**
 * Splits the row by session role and dims it while nothing is pending. The click handlers only
 * invoke callbacks, except for the toggle, which also writes the toast.
 */
@Composable
internal fun LazyItemScope.UploadControlsItem(
    uiState: RideDiaryUiState,
    allLocalTracks: List<LocalRideTrack>,
    onToggleAutoUpload: (Boolean) -> Unit,
    onUploadAllPendingTracks: () -> Unit,
    autoUploadToast: MutableState<String?>,
    downloadCount: Int,
    onDownloadsCollapsedChanged: (Boolean) -> Unit,
    downloadsCollapsed: Boolean
) {
    // This is an exact string match, so any other role value, including a different letter case,
    // gets the guest layout with no toggle.
    val isMember = uiState.currentSessionRole == "member"
    // A local, finished track that still has points not yet uploaded
    val hasPending = !uiState.isUploadingAllTracks &&
        allLocalTracks.any { !it.isDownloaded && !it.isRecording && it.uploadedPointCount < it.pointCount }
    // When hasPending is false, the row dims to 40% alpha and the text switches to the secondary
    // colour. This also happens during a batch upload, because hasPending is forced false then.
    val batchBg = if (hasPending) appAccentCyan else appAccentCyan.copy(alpha = 0.4f)
    val textColor = if (hasPending) Color.White else appTextSecondary

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(batchBg),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Members get a 2:3 split between the toggle and the upload button. Guests get the
            // upload button alone, since its single weight of 5 fills the whole row.
            if (isMember) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(2f)
                        .clickable {
                            // The new value is derived from uiState rather than from local state.
                            // The toast is set right after the callback, so its text matches the
                            // requested mode even before uiState reflects it.
                            val next = !uiState.autoUploadEnabled
                            onToggleAutoUpload(next)
                            autoUploadToast.value = if (next) "已切换为自动上传，记录结束后自动备份至云端" else "已切换为手动上传，需点击按钮上传路线"
                        },
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // This label follows uiState.autoUploadEnabled, so it only flips once the
                    // caller updates that state after onToggleAutoUpload.
                    Text(
                        text = if (uiState.autoUploadEnabled) "自动" else "手动",
                        color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
            // Taps are ignored while hasPending is false. That covers both an ongoing batch upload
            // and the case where no local finished track has unsent points.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(if (isMember) 3f else 5f)
                    .clickable(enabled = hasPending) { onUploadAllPendingTracks() },
                contentAlignment = if (isMember) Alignment.CenterStart else Alignment.Center
            ) {
                Text(
                    text = when {
                        // This branch takes priority over the role check, so members and guests
                        // both see progress, for example "正在上传 3 / 10" after three of ten tracks.
                        uiState.isUploadingAllTracks -> "正在上传 ${uiState.uploadQueueCompletedCount} / ${uiState.uploadQueueTotalCount}"
                        isMember -> "全部上传云端"
                        else -> "全部上传云端（游客不支持）"
                    },
                    color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = if (isMember) 12.dp else 0.dp)
                )
            }
        }
        // The effect is keyed by the toast text, so a new message restarts the 2.5 second timer.
        // For example, toggling twice one second apart clears the toast 2.5 seconds after the
        // second tap. If the same text is set again, the running timer is not reset.
        autoUploadToast.value?.let { toast ->
            LaunchedEffect(toast) { delay(2500); autoUploadToast.value = null }
            Text(
                text = toast,
                color = appAccentCyan,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = "长按标题可选择或多选进行删除或合并",
                color = appTextSecondary,
                fontSize = 12.sp
            )
            // The collapse button appears only when there are more than two downloaded tracks. For
            // example, a count of 3 shows it and a count of 2 hides it.
            if (downloadCount > 2) {
                androidx.compose.material3.TextButton(
                    onClick = { onDownloadsCollapsedChanged(!downloadsCollapsed) },
                    modifier = Modifier.defaultMinSize(minHeight = 24.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                ) {
                    // The icon reflects the caller's downloadsCollapsed flag, showing ExpandMore
                    // while collapsed. It has no content description, so screen readers give it no
                    // label.
                    Icon(
                        imageVector = if (downloadsCollapsed)
                            Icons.Filled.ExpandMore
                        else
                            Icons.Filled.ExpandLess,
                        contentDescription = null,
                        tint = appTextSecondary.copy(alpha = 0.45f),
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}
