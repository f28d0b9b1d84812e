/*
 * Carries the maximum speed, average speed and maximum altitude, any of which may be null.
 */
package com.elnedex.ridediary.model

data class TrackPointStats(
    val maxSpeed: Double?,
    val avgSpeed: Double?,
    val maxAltitude: Double?
)
