/*
 * Holds one animation frame as an immutable value: the camera's position, zoom and bearing, plus
 * how far along the route it is and that point's speed, altitude and distance.
 */
package com.elnedex.ridediary.ui.map.animation

data class CameraKeyframe(
    val frameIndex: Int,
    val latitude: Double,
    val longitude: Double,
    val zoom: Double,
    val bearing: Double,
    val routeProgress: Float,
    val routePointIndex: Int,
    val speedKmh: Double,
    val altitude: Double,
    val cumulativeDistanceKm: Double,
    val isEnding: Boolean
)
