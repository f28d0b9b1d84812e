/*
 * Immutable per-date summary of track count, duration, distance and optional speed and altitude
 * figures.
 */
package com.elnedex.ridediary.model

data class DailyStats(
    val date: String,
    val trackCount: Int,
    val durationSeconds: Double,
    val totalDistanceMeters: Double,
    val maxSpeedKmh: Double?,
    val avgSpeedKmh: Double?,
    val maxAltitude: Double?,
    val totalElevationGain: Double?
)
