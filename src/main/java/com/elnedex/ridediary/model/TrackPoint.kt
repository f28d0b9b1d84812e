/*
 * Holds one recorded position, with optional altitude and speed and an integer sequence for
 * ordering.
 */
package com.elnedex.ridediary.model

/**
 * startsNewSegment is false unless the caller sets it.
 */
data class TrackPoint(
    val id: String,
    val timestamp: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val speed: Double?,
    val sequence: Int,
    val startsNewSegment: Boolean = false
)
