/*
 * Shows a small, centered caption in the secondary text color giving how many entries
 * visibleCloudTracks holds, so an empty list shows a count of zero.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun LazyItemScope.CloudBackupRecordsCountText(
    visibleCloudTracks: List<CloudTrackSummary>
) {
    // The number is the list's size when this composes, so a list of 3 tracks shows 3, and it
    // changes only when a different list is passed in.
    Text(
        text = "共 ${visibleCloudTracks.size} 条云端记录",
        modifier = Modifier.Companion.fillMaxWidth().padding(top = 4.dp),
        fontSize = 11.sp,
        color = appTextSecondary,
        textAlign = TextAlign.Companion.Center
    )
}
