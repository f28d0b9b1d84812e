/*
 * Renders the diary totals as one row of three metric cards. StatsSection is the LazyItemScope
 * entry point: it builds a DiaryStatsItem holding the day count, distance and duration as given,
 * then calls its Content inside that scope. Content turns distance and duration into card text
 * through the formatting helpers.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.components.MetricCard
import com.elnedex.ridediary.ui.utils.formatDiaryTotalDistance
import com.elnedex.ridediary.ui.utils.formatDiaryTotalHours

/**
 * The diary's totals row: ride days, distance and duration, drawn by [DiaryStatsItem].
 */
@Composable
internal fun LazyItemScope.StatsSection(
    rideDayCount: Int,
    totalDistance: Double,
    totalDuration: Double
) {
    // with makes the DiaryStatsItem a receiver, so its member extension Content can be called on
    // the current LazyItemScope.
    with(DiaryStatsItem(rideDayCount, totalDistance, totalDuration)) { Content() }
}

class DiaryStatsItem(
    private val rideDayCount: Int,
    private val totalDistanceMeters: Double,
    private val totalDurationSeconds: Double
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card has weight 1f, so the three share the row width equally after the two 8 dp
            // gaps.
            MetricCard("骑行天数", rideDayCount.toString(), modifier = Modifier.weight(1f))
            MetricCard("总里程", formatDiaryTotalDistance(totalDistanceMeters), modifier = Modifier.weight(1f))
            MetricCard("总时长", formatDiaryTotalHours(totalDurationSeconds), modifier = Modifier.weight(1f))
        }
    }
}
