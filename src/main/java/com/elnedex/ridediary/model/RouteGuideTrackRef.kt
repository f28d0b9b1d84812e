/*
 * Holds a track's id, title, optional description, tags and total distance in meters.
 */
package com.elnedex.ridediary.model

data class RouteGuideTrackRef(
    val id: String,
    val title: String,
    val description: String?,
    val tags: List<String>,
    val totalDistanceMeters: Double
)
