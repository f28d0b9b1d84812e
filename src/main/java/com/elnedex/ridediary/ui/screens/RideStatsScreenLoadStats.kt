/*
 * Recomputes daily and monthly ride statistics from the given tracks and publishes both into
 * Compose state holders.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.DailyStats
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.MonthlyStats

private fun loadStats(
    ownTracks: List<LocalRideTrack>,
    dailyStats: MutableState<List<DailyStats>>,
    monthlyStats: MutableState<List<MonthlyStats>>,
) {
    val daily = computeDailyStats(ownTracks)
    // Monthly figures are built from the daily list, so the daily step must run first.
    val monthly = computeMonthlyStats(daily)
    dailyStats.value = daily
    monthlyStats.value = monthly
}
