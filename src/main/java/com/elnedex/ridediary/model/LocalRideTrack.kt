/*
 * Holds one ride track as a plain value with no behavior of its own: its recorded points and
 * totals, recording and pause flags, upload and download bookkeeping, sharing state and
 * annotations.
 */
package com.elnedex.ridediary.model

/**
 * As a data class it gets equals, hashCode and copy. Only id, title, startedAt, endedAt,
 * durationSeconds, totalDistanceMeters, pointCount and points must be passed; every other field
 * has a default. endedAt may be null but has no default, so callers must still pass it. pointCount
 * is stored apart from points, so nothing here ties it to points.size.
 */
data class LocalRideTrack(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val routeDetail: String = "",
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Double,
    val totalDistanceMeters: Double,
    val pointCount: Int,
    val points: List<TrackPoint>,
    val tags: List<String> = emptyList(),
    val isDownloaded: Boolean = false,
    val isMerged: Boolean = false,
    val isRecording: Boolean = false,
    val isPaused: Boolean = false,
    val uploadedPointCount: Int = 0,
    val lastUploadedAt: String? = null,
    val downloadedAt: String? = null,
    val downloadedFromOwnerUserId: String? = null,
    val downloadedFromOwnerDisplayName: String? = null,
    val lastUploadError: String? = null,
    val uploadedByUserId: String? = null,
    val uploadedBySessionId: String? = null,
    val isShared: Boolean = false,
    val annotations: List<LocalTrackAnnotation> = emptyList(),
    val annotationsEnabled: Boolean = true,
    val updatedAt: Long? = null,
    val syncedAt: Long? = null,
)
