package com.elnedex.ridediary.storage

/**
 * Links to its track by trackId; altitude and speed may be null.
 */
data class TrackPointEntity(
    val pointId: String,
    val trackId: String,
    val timestamp: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val speed: Double?,
    val sequence: Int,
    val startsNewSegment: Boolean,
)
