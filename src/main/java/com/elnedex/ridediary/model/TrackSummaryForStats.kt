/*
 * Holds a track's id, title, start time string, duration in seconds and distance in meters.
 */
package com.elnedex.ridediary.model

data class TrackSummaryForStats(
    val id: String,
    val title: String,
    val startedAt: String,
    val durationSeconds: Double,
    val totalDistanceMeters: Double
)
