/*
 * Groups a whole route's summary figures (distance, speeds, altitude range, duration and elevation
 * gain) into one immutable value.
 */
package com.elnedex.ridediary.ui.map.animation

data class RouteStats(
    val totalDistanceKm: Double,
    val avgSpeedKmh: Double,
    val maxSpeedKmh: Double,
    val maxAltitude: Double,
    val minAltitude: Double,
    val totalDurationSec: Double,
    val cumulativeElevGain: Double
)
