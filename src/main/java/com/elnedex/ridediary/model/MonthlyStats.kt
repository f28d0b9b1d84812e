/*
 * Holds one month's ride totals keyed by a year-month string; the speed, altitude and elevation
 * figures are nullable, so they may be absent.
 */
package com.elnedex.ridediary.model

data class MonthlyStats(
    val yearMonth: String,         // "2025-02"
    val rideDays: Int,             // 骑行天数（有记录的日期数）
    val trackCount: Int,
    val durationSeconds: Double,
    val totalDistanceMeters: Double,
    val maxSpeedKmh: Double?,
    val avgSpeedKmh: Double?,
    val maxAltitude: Double?,
    val totalElevationGain: Double?
)
