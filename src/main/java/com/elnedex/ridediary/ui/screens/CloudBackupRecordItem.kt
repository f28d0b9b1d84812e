/*
 * Draws one cloud backup entry as a card. It looks the entry up by index in items, then passes it
 * to CloudBackupTrackCardContent together with uiState, whether a local copy exists, and
 * onSyncCloudTrack.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.CloudBackupRecordItem(items: List<CloudTrackSummary>, index: Int, uiState: RideDiaryUiState, onSyncCloudTrack: (CloudTrackSummary) -> Unit) {
    // index must lie within the bounds of items, because List.get throws IndexOutOfBoundsException
    // otherwise.
    val cloudTrack = items.get(index)
    // The cloud record is already present locally when a local track shares its id
    val isLocalTrack = uiState.localTracks.any { it.id == cloudTrack.id }
    Card(modifier = Modifier.Companion.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurface)) {
        CloudBackupTrackCardContent(cloudTrack, uiState, isLocalTrack, onSyncCloudTrack)
    }
}
