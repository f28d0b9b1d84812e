package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appTextPrimary

/**
 * A MutableState over a value the caller owns: reads give that value, writes go to onChange. Lets
 * the diary pieces that take MutableState run on the screen's own state and callbacks.
 */
internal class CallbackState<T>(
    private val current: T,
    private val onChange: (T) -> Unit
) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = onChange(value)

    override fun component1(): T = current

    override fun component2(): (T) -> Unit = onChange
}

/**
 * The diary's shortcut row. The diary hands its callbacks in by position: the first button opens
 * the ride statistics, the second the POI map, the third the map of all tracks.
 */
@Composable
internal fun LazyItemScope.DiaryActionRow(
    onOpenPoiMap: () -> Unit,
    onOpenCloudSync: () -> Unit,
    onOpenTrackMap: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(onClick = onOpenPoiMap, modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight)) {
            Text("骑行统计", fontSize = 13.sp)
        }
        OutlinedButton(onClick = onOpenCloudSync, modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight)) {
            Text("POI地图", fontSize = 13.sp)
        }
        OutlinedButton(onClick = onOpenTrackMap, modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight)) {
            Text("轨迹地图", fontSize = 13.sp)
        }
    }
}

/**
 * The bar shown while tracks are selected. "全选" covers the tracks on display; delete reports how
 * many selected tracks have a cloud copy (points uploaded), so the caller can offer cloud deletion.
 */
@Composable
internal fun TrackSelectionBar(
    uiState: RideDiaryUiState,
    displayTracks: List<LocalRideTrack>,
    allTracks: List<LocalRideTrack>,
    selectedTrackIds: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onCancel: () -> Unit,
    onMerge: () -> Unit,
    onDelete: (Int) -> Unit
) {
    val displayIds = displayTracks.map { it.id }.toSet()
    val allDisplayedSelected = displayIds.isNotEmpty() && selectedTrackIds.containsAll(displayIds)
    val uploadedCount = allTracks.count {
        it.id in selectedTrackIds && !it.isDownloaded && it.uploadedPointCount > 0
    }
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("已选 ${selectedTrackIds.size} 条", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        TextButton(
            onClick = {
                onSelectionChange(if (allDisplayedSelected) selectedTrackIds - displayIds else selectedTrackIds + displayIds)
            }
        ) { Text(if (allDisplayedSelected) "取消全选" else "全选", fontSize = 13.sp) }
        TextButton(onClick = onMerge, enabled = selectedTrackIds.size >= 2) { Text("合并", fontSize = 13.sp) }
        TextButton(onClick = { onDelete(uploadedCount) }, enabled = selectedTrackIds.isNotEmpty()) {
            Text("删除", color = appAccentRed, fontSize = 13.sp)
        }
        TextButton(onClick = onCancel) { Text("取消", fontSize = 13.sp) }
    }
}
