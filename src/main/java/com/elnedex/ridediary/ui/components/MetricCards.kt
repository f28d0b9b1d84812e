/*
 * Compose building blocks that show ride numbers as labeled tiles: a recording-status card, a
 * summary row for a published track, and several tile variants that differ mainly in padding, font
 * size and the order of label and value. None of these composables holds state; each renders the
 * strings it is given, or derives them from a track through the shared format helpers, so unit
 * handling lives in those helpers. RecordStatsCard builds its tiles from MiniStat and DetailStats
 * builds its items from StatItem. The Record and RouteFollow tiles place title and value side by
 * side in a Row instead of stacking them.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.formatDistanceKm
import com.elnedex.ridediary.ui.utils.formatDuration
import com.elnedex.ridediary.ui.utils.formatDurationHM

@Composable
fun RecordStatsCard(track: LocalRideTrack?, hasLocationPermission: Boolean) {
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text("记录状态", color = appTextPrimary, fontWeight = FontWeight.ExtraBold)
            // Permission is checked before the track, so a missing permission shows the warning
            // even when a track exists. A null track reaches the waiting message only once
            // permission is granted.
            if (!hasLocationPermission) Text("尚未授予定位权限", color = appAccentWarning)
            else if (track == null) Text("等待开始记录", color = appTextSecondary)
            else {
                // The three tiles get no weight or width, so each sizes to its own text instead of
                // sharing the row equally.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    MiniStat("时长", formatDuration(track.durationSeconds))
                    MiniStat("距离", formatDistance(track.totalDistanceMeters))
                    MiniStat("点数", track.pointCount.toString())
                }
            }
        }
    }
}

/**
 * Stacks a small secondary title above a large bold value. The caller's modifier comes before the
 * background and padding, so any size it sets includes the padded area.
 */
@Composable
fun MetricCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(appSurface, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = appTextSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = appTextPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
    }
}

@Composable
fun DetailStats(track: PublishedTrack) {
    // SpaceAround spreads the four items evenly across the full width, leaving half-size gaps at
    // both edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        StatItem(formatDurationHM(track.durationSeconds), "骑行时长")
        StatItem(formatDistanceKm(track.totalDistanceMeters), "总里程")
        StatItem(track.viewCount.toString(), "浏览量")
        StatItem(track.downloadCount.toString(), "下载")
    }
}

@Composable
fun StatItem(value: String, label: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = appTextPrimary, fontWeight = FontWeight.ExtraBold)
        Text(label, color = appTextSecondary, fontSize = 12.sp)
    }
}

/**
 * Uses the same value-over-title order as StatItem, but aligned to the start and drawn on its own
 * rounded elevated background.
 */
@Composable
fun MiniStat(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(value, color = appTextPrimary, fontWeight = FontWeight.ExtraBold)
        Text(title, color = appTextSecondary, fontSize = 12.sp)
    }
}

@Composable
fun RecordMiniStat(title: String, value: String, compact: Boolean = false, dense: Boolean = false, emphasized: Boolean = false, modifier: Modifier = Modifier) {
    // Vertical padding checks dense before compact: dense gives 4dp even when compact is also set,
    // compact alone gives 8dp, and neither gives 12dp. Horizontal padding depends only on compact.
    Row(
        modifier = modifier
            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (dense) 4.dp else if (compact) 8.dp else 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title drops to 10sp when either dense or compact is set.
        Text(title, color = appTextSecondary, fontSize = if (dense || compact) 10.sp else 11.sp, maxLines = 1)
        // Dense layout keeps the same size whether emphasized or not
        val valueSize = when {
            emphasized && dense -> 18.sp
            emphasized && compact -> 22.sp
            emphasized -> 26.sp
            dense -> 18.sp
            compact -> 24.sp
            else -> 30.sp
        }
        Text(value, color = appTextPrimary, fontSize = valueSize, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
fun RecordMiniStatValueOnly(title: String, value: String, modifier: Modifier = Modifier) {
    // fillMaxWidth comes before background, so the rounded background spans the whole available
    // width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both texts take weight 1f, so title and value each get half the row. The value is
        // end-aligned inside its half, and maxLines = 1 cuts off any text longer than one line.
        Text(title, color = appTextSecondary, fontSize = 10.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Text(value, color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
    }
}

@Composable
fun RouteFollowMiniStat(title: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(appSurfaceElevated, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = appTextSecondary, fontSize = 12.sp, maxLines = 1)
        // The weighted Spacer takes all leftover width, which pushes the value to the row's end
        // while the title stays at the start.
        Spacer(Modifier.weight(1f))
        Text(value, color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
fun DistancePill(distanceMeters: Double) {
    // Unlike the tiles, this draws no background or label and shows only the formatted distance in
    // large bold type.
    Text(
        text = formatDistance(distanceMeters),
        color = appTextSecondary,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 32.sp,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp)
    )
}
