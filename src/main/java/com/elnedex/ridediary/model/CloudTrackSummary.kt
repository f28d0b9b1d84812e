/*
 * Holds one ride track's summary as a read-only value. Optional fields default to null, empty or
 * false, but endedAt, though nullable, must always be passed explicitly.
 */
package com.elnedex.ridediary.model

data class CloudTrackSummary(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val routeDetail: String? = null,
    val tags: List<String> = emptyList(),
    val isPublished: Boolean = false,
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Double,
    val totalDistanceMeters: Double,
    val pointCount: Int,
    val uploadStatus: String,
    val updatedAt: String
)
