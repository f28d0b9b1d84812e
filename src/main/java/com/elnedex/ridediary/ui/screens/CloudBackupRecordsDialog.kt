/*
 * Shows the member's cloud backup records in a full-screen dialog, with a switch for automatic
 * backup and a card body for each record. The dialog only reads RideDiaryUiState, and every change
 * goes out through its callbacks. It sorts uiState.cloudTracks once per composition and places a
 * count header, one row per record and an optional load-more row in a LazyColumn. Each row's
 * restore tap is turned from a whole summary into that record's id. While a record's id is in
 * uiState.syncingCloudTrackIds, its card disables the restore button.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appStatusPositive
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDate
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.formatDuration

/**
 * The member's cloud backups, newest first. A record not on this phone can be restored
 * (onSyncCloudTrack(id)); the switch turns automatic cloud backup on or off; onLoadMore fetches
 * the next page while the server has more.
 */
@Composable
fun CloudBackupRecordsDialog(
    uiState: RideDiaryUiState,
    onDismiss: () -> Unit,
    onSyncCloudTrack: (String) -> Unit,
    onSetCloudEnabled: (Boolean) -> Unit,
    onLoadMore: () -> Unit
) {
    // This sort runs on every recomposition and is not remembered. sortedWith returns a new list,
    // so uiState.cloudTracks keeps its own order; the row keys below come from this sorted list.
    val visibleCloudTracks = uiState.cloudTracks.sortedWith(CloudTrackStartedAtDescending())
    // usePlatformDefaultWidth = false drops the platform's dialog width limit, so the fillMaxSize
    // Surface can cover the whole window. A back press or outside tap calls onDismiss, the same
    // callback as the back button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = appBackground) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back button dismisses through the same callback the system dismiss uses,
                    // so both paths close the dialog the same way.
                    TextButton(onClick = onDismiss) { Text("返回") }
                    Text("云端备份记录", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("自动云端备份", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.weight(1f))
                    // The switch keeps no state of its own. It shows uiState.autoUploadEnabled, so
                    // a tap only flips it after the caller acts on onSetCloudEnabled and hands in
                    // new state.
                    Switch(checked = uiState.autoUploadEnabled, onCheckedChange = onSetCloudEnabled)
                }
                // The progress bar appears above the list and does not replace it, so records
                // already loaded stay visible while a refresh runs.
                if (uiState.isRefreshingCloudTracks) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The count header is always the first item, even when no records are loaded.
                    item { CloudBackupRecordsCountText(visibleCloudTracks) }
                    // Rows are keyed by record id, and Compose needs keys that are unique within
                    // the list. A duplicate id in cloudTracks would break this LazyColumn. The
                    // trailing lambda turns the card's summary callback into the id-only
                    // onSyncCloudTrack.
                    items(count = visibleCloudTracks.size, key = { index -> visibleCloudTracks[index].id }) { index ->
                        CloudBackupRecordItem(visibleCloudTracks, index, uiState) { onSyncCloudTrack(it.id) }
                    }
                    // Load more needs both a server flag and at least one record. An empty list
                    // offers no load-more row even if cloudHasMore is true.
                    if (uiState.cloudHasMore && visibleCloudTracks.isNotEmpty()) {
                        item { CloudBackupLoadMoreItem(uiState, onLoadMore) }
                    }
                }
            }
        }
    }
}

/**
 * One cloud record: title, time, distance and duration, and its restore action. A record already
 * on this phone shows that instead; one being restored shows progress.
 */
@Composable
internal fun ColumnScope.CloudBackupTrackCardContent(
    cloudTrack: CloudTrackSummary,
    uiState: RideDiaryUiState,
    isLocalTrack: Boolean,
    onSyncCloudTrack: (CloudTrackSummary) -> Unit
) {
    // Membership is checked against the ids the caller marks as restoring. The card does not add
    // or remove ids itself.
    val isSyncing = cloudTrack.id in uiState.syncingCloudTrackIds
    Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(cloudTrack.title, color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Date, distance and duration are joined with " · "; each formatter receives the raw field
        // from the summary.
        Text(
            "${formatDate(cloudTrack.startedAt)} · ${formatDistance(cloudTrack.totalDistanceMeters)} · ${formatDuration(cloudTrack.durationSeconds)}",
            color = appTextSecondary,
            fontSize = 12.sp
        )
        // The caller decides isLocalTrack. A record already on this phone gets a label and no
        // button, so no restore can start for it from here.
        if (isLocalTrack) {
            Text("已在本机", color = appStatusPositive, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // Disabling the button while syncing blocks repeat taps on the same record. The label
            // switches to the restoring text until the id leaves syncingCloudTrackIds.
            Button(
                onClick = { onSyncCloudTrack(cloudTrack) },
                enabled = !isSyncing,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)
            ) { Text(if (isSyncing) "恢复中..." else "恢复到本机") }
        }
    }
}
