/*
 * Draws the cloud-sync card for one track: it picks a sync status from the track's download flag,
 * point counts and timestamps, maps that status to a button label and a hint line, and shows a
 * button that calls onSyncMetadata. The button is enabled only when local edits are newer than the
 * last sync and no sync is running, so the caller has to set isSyncingMetadata back to false when
 * a sync ends or the button stays disabled.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.tracks.TrackManagementUseCase
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun ColumnScope.SyncMetadataCardContent(
    track: LocalRideTrack,
    isSyncingMetadata: Boolean,
    onSyncMetadata: () -> Unit,
) {
                Column(
                    modifier = Modifier.padding(appCardPadding),
                    verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
                ) {
                    Text(
                        text = "同步修改信息到云端",
                        color = appTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // 已下载 > 未上传 > 未同步或同步后有修改 > 已是最新
                    val syncStatus = when {
                        track.isDownloaded -> TrackManagementUseCase.SyncMetadataStatus.DOWNLOADED
                        // Either zero count means nothing is on the server yet; for example
                        // pointCount 120 with uploadedPointCount 0 gives LOCAL_ONLY.
                        track.pointCount == 0 || track.uploadedPointCount == 0 ->
                            TrackManagementUseCase.SyncMetadataStatus.LOCAL_ONLY
                        track.syncedAt == null -> TrackManagementUseCase.SyncMetadataStatus.NEEDS_SYNC
                        // The !! on syncedAt holds because the branch above already caught null;
                        // e.g. updatedAt 2000 with syncedAt 1500 gives NEEDS_SYNC, while a null
                        // updatedAt falls through to UP_TO_DATE.
                        track.updatedAt != null && track.updatedAt!! > track.syncedAt!! ->
                            TrackManagementUseCase.SyncMetadataStatus.NEEDS_SYNC
                        else -> TrackManagementUseCase.SyncMetadataStatus.UP_TO_DATE
                    }
                    // The when has no else branch, so a new status value forces a new label pair
                    // here.
                    val (buttonText, statusText) = when (syncStatus) {
                        TrackManagementUseCase.SyncMetadataStatus.LOCAL_ONLY -> "未上传" to "请先上传轨迹点后再同步修改信息。"
                        TrackManagementUseCase.SyncMetadataStatus.UP_TO_DATE -> "已是最新" to "服务器上的信息已是最新，无需同步。"
                        TrackManagementUseCase.SyncMetadataStatus.NEEDS_SYNC -> "同步修改信息到云端" to "描述、详情或标签有本地修改，点击同步到服务器。"
                        TrackManagementUseCase.SyncMetadataStatus.DOWNLOADED -> "下载路线不可同步" to "已下载路线不能修改和同步信息。"
                    }
                    Text(
                        text = statusText,
                        color = appTextSecondary,
                        fontSize = 12.sp,
                    )
                    // onSyncMetadata is passed unchanged; all status checks sit in enabled, so a
                    // disabled button never fires it.
                    Button(
                        onClick = onSyncMetadata,
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = appButtonMinHeight),
                        enabled = syncStatus == TrackManagementUseCase.SyncMetadataStatus.NEEDS_SYNC &&
                            !isSyncingMetadata,
                    ) {
                        // Shows the in-progress text while syncing, even though the button is
                        // disabled during that time.
                        Text(if (isSyncingMetadata) "同步中..." else buttonText)
                    }
                }
}
