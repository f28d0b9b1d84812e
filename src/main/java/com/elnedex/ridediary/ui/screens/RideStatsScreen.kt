/*
 * Shows a ride statistics screen that groups the user's own tracks by calendar day and by month,
 * with one tab for each view. When the track list changes, the screen computes the daily totals on
 * a background dispatcher and then builds the monthly totals from those daily results. It stores
 * both lists in Compose state, and the list composables read from that state. Every card lays out
 * its figures with the same StatItem cell. A missing value is shown as "--", and an empty list
 * shows a centred hint.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.DailyStats
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.MonthlyStats
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDistanceKm
import com.elnedex.ridediary.ui.utils.formatDurationHM

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

@Composable
fun RideStatsScreen(
    ownTracks: List<LocalRideTrack>,
    onBack: () -> Unit
) {
    // Holds the selected tab index: 0 shows the daily list, and any other value falls into the
    // else branch and shows the monthly list.
    val tab = remember { mutableStateOf(0) }
    // Both lists start empty, so the empty hint appears until the first background aggregation
    // finishes.
    val daily = remember { mutableStateOf<List<DailyStats>>(emptyList()) }
    val monthly = remember { mutableStateOf<List<MonthlyStats>>(emptyList()) }
    // Aggregation runs off the main thread whenever the track list changes
    LaunchedEffect(ownTracks) {
        // LaunchedEffect keyed on ownTracks cancels and restarts this block whenever a new list
        // instance arrives. The daily stats must be computed first because computeMonthlyStats
        // takes them as its only input.
        withContext(Dispatchers.Default) {
            val days = computeDailyStats(ownTracks)
            daily.value = days
            monthly.value = computeMonthlyStats(days)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(appBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(appSurface).padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("骑行统计", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        ScrollableTabRow(
            selectedTabIndex = tab.value,
            containerColor = appSurface,
            contentColor = appAccentCyan,
            edgePadding = 16.dp
        ) {
            Tab(
                selected = tab.value == 0,
                onClick = { tab.value = 0 },
                text = { Text("每日统计") }
            )
            Tab(
                selected = tab.value == 1,
                onClick = { tab.value = 1 },
                text = { Text("每月统计") }
            )
        }
        // The tab index only picks which already-computed list to render; switching tabs never
        // triggers a new aggregation.
        if (tab.value == 0) {
            DailyStatsList(daily.value)
        } else {
            MonthlyStatsList(monthly.value)
        }
    }
}

@Composable
private fun DailyStatsList(list: List<DailyStats>) {
    if (list.isEmpty()) {
        EmptyStatsHint()
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Dates are unique keys because computeDailyStats builds one entry per groupBy key.
        items(list, key = { it.date }) { day ->
            DailyStatsCard(day)
        }
    }
}

@Composable
private fun MonthlyStatsList(list: List<MonthlyStats>) {
    if (list.isEmpty()) {
        EmptyStatsHint()
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each yearMonth appears once, since computeMonthlyStats groups by it.
        items(list, key = { it.yearMonth }) { month ->
            MonthlyStatsCard(month)
        }
    }
}

@Composable
private fun EmptyStatsHint() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("暂无骑行记录", color = appTextSecondary, fontSize = 14.sp)
    }
}

@Composable
internal fun DailyStatsCard(day: DailyStats) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(day.date, color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(8.dp))
                Text("${day.trackCount} 条轨迹", color = appTextSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            StatsGrid(day)
        }
    }
}

@Composable
internal fun MonthlyStatsCard(month: MonthlyStats) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(month.yearMonth, color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(8.dp))
                // Shows the number of distinct ride days followed by the summed track count for
                // the month.
                Text("${month.rideDays} 天 ${month.trackCount} 条轨迹", color = appTextSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            MonthlyStatsGrid(month)
        }
    }
}

@Composable
private fun StatsGrid(stats: DailyStats) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each row gives two weight(1f) cells, so they split the row width equally after the
            // 8dp gap.
            StatItem("骑行时长", formatDurationHM(stats.durationSeconds), modifier = Modifier.weight(1f))
            StatItem("骑行距离", formatDistanceKm(stats.totalDistanceMeters), modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // roundToInt rounds halves upward, so 23.5 km/h displays as 24. A null value, meaning
            // no positive point speed that day, displays as "--".
            StatItem("最快速度", stats.maxSpeedKmh?.let { "${it.roundToInt()} km/h" } ?: "--", modifier = Modifier.weight(1f))
            StatItem("平均速度", stats.avgSpeedKmh?.let { "${it.roundToInt()} km/h" } ?: "--", modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatItem("最高海拔", stats.maxAltitude?.let { "${it.roundToInt()} m" } ?: "--", modifier = Modifier.weight(1f))
            // totalElevationGain is null when the day's gain summed to zero, so flat or
            // altitude-less days show "--" instead of "0 m".
            StatItem("累计爬升", stats.totalElevationGain?.let { "${it.roundToInt()} m" } ?: "--", modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun MonthlyStatsGrid(stats: MonthlyStats) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatItem("骑行天数", "${stats.rideDays} 天", modifier = Modifier.weight(1f))
            StatItem("总时长", formatDurationHM(stats.durationSeconds), modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatItem("总距离", formatDistanceKm(stats.totalDistanceMeters), modifier = Modifier.weight(1f))
            StatItem("最快速度", stats.maxSpeedKmh?.let { "${it.roundToInt()} km/h" } ?: "--", modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatItem("平均速度", stats.avgSpeedKmh?.let { "${it.roundToInt()} km/h" } ?: "--", modifier = Modifier.weight(1f))
            StatItem("最高海拔", stats.maxAltitude?.let { "${it.roundToInt()} m" } ?: "--", modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatItem("累计爬升", stats.totalElevationGain?.let { "${it.roundToInt()} m" } ?: "--", modifier = Modifier.weight(1f))
            // Fills the empty second column so the odd seventh item keeps half the width, like
            // every other cell.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatItem(label: String, value: String, modifier: Modifier = Modifier) {
    // SpaceBetween pins the label to the left edge and the value to the right edge of the cell;
    // each text is limited to one line.
    Row(
        modifier = modifier
            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = appTextSecondary, fontSize = 12.sp, maxLines = 1)
        Text(value, color = appTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

// Sum of positive altitude differences between consecutive points that have an altitude
private fun computeTrackElevationGain(track: LocalRideTrack): Double {
    // Points without an altitude are dropped first, so a difference can span a gap. For altitudes
    // 100, 105, 103, 110 the gain is 5 + 7 = 12, and the 2 m drop is ignored.
    val altitudes = track.points.mapNotNull { it.altitude }
    // A track with zero or one altitude reading has no consecutive pair and contributes no gain.
    if (altitudes.size < 2) return 0.0
    var gain = 0.0
    for (i in 1 until altitudes.size) {
        val d = altitudes[i] - altitudes[i - 1]
        if (d > 0) gain += d
    }
    return gain
}

/**
 * Builds one DailyStats per local date, summing duration and distance, and pooling point speeds
 * and altitudes across all of that day's tracks. Results are returned newest date first.
 */
internal fun computeDailyStats(tracks: List<LocalRideTrack>): List<DailyStats> {
    // Local calendar date of the start time; falls back to the raw date prefix if parsing fails
    fun dateKey(startedAt: String): String {
        return runCatching {
            // Instant.parse accepts only an ISO-8601 instant with an offset, for example one
            // ending in Z. The date is then taken in the device's default zone, so a ride near
            // midnight UTC can land on a different day than its string prefix.
            Instant.parse(startedAt).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }.getOrElse { startedAt.take(10) }
    }

    return tracks.groupBy { dateKey(it.startedAt) }
        .map { (date, dayTracks) ->
            val durationSec = dayTracks.sumOf { it.durationSeconds }
            val distance = dayTracks.sumOf { it.totalDistanceMeters }
            // Speeds from every point of every track that day are pooled, and null, zero and
            // negative readings are removed. The average is therefore per point, not weighted by
            // time: readings of 2, 4 and 6 average to 4.
            val speedValues = dayTracks
                .flatMap { it.points }
                .mapNotNull { it.speed }
                .filter { it > 0 }
            val maxSpeed = speedValues.maxOrNull()
            val avgSpeed = if (speedValues.isNotEmpty()) speedValues.average() else null
            val altitudeValues = dayTracks
                .flatMap { it.points }
                .mapNotNull { it.altitude }
            val maxAlt = altitudeValues.maxOrNull()
            // Gain is computed per track and then summed, so the altitude jump between the end of
            // one track and the start of the next is never counted.
            val elevGain = dayTracks.sumOf { computeTrackElevationGain(it) }
            DailyStats(
                date = date,
                trackCount = dayTracks.size,
                durationSeconds = durationSec,
                totalDistanceMeters = distance,
                maxSpeedKmh = maxSpeed?.let { it * 3.6 },
                avgSpeedKmh = avgSpeed?.let { it * 3.6 },
                maxAltitude = maxAlt,
                totalElevationGain = if (elevGain > 0) elevGain else null
            )
        }
        .sortedByDescending { it.date }
}

internal fun computeMonthlyStats(dailyStats: List<DailyStats>): List<MonthlyStats> {
    // The first seven characters of a YYYY-MM-DD key give YYYY-MM, which groups every day of the
    // same month together.
    return dailyStats.groupBy { it.date.take(7) }
        .map { (yearMonth, dayStats) ->
            MonthlyStats(
                yearMonth = yearMonth,
                rideDays = dayStats.size,
                trackCount = dayStats.sumOf { it.trackCount },
                durationSeconds = dayStats.sumOf { it.durationSeconds },
                totalDistanceMeters = dayStats.sumOf { it.totalDistanceMeters },
                maxSpeedKmh = dayStats.mapNotNull { it.maxSpeedKmh }.maxOrNull(),
                avgSpeedKmh = dayStats.mapNotNull { it.avgSpeedKmh }.let { speeds ->
                    if (speeds.isNotEmpty()) speeds.average() else null
                },
                maxAltitude = dayStats.mapNotNull { it.maxAltitude }.maxOrNull(),
                totalElevationGain = dayStats.mapNotNull { it.totalElevationGain }.let { gains ->
                    if (gains.isNotEmpty()) gains.sum() else null
                }
            )
        }
        .sortedByDescending { it.yearMonth }
}
