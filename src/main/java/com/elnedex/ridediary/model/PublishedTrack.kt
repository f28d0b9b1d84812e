/*
 * Holds one published track as an immutable value: owner details, text, tags, start coordinates,
 * preview points, timing and distance totals, counters and per-viewer flags. As a data class it
 * gets value equality and copy, so changing a counter or flag means building a new instance.
 */
package com.elnedex.ridediary.model

/**
 * Parameters with defaults may be omitted, but nullable ones without defaults, such as description
 * or startLatitude, must still be passed, even as null. Timestamps stay plain strings and are
 * never parsed here.
 */
data class PublishedTrack(
    val id: String,
    val ownerUserId: String,
    val ownerDisplayName: String? = null,
    val ownerRiderGender: String? = null,
    val ownerVehicleModel: String? = null,
    val ownerSignature: String? = null,
    val title: String,
    val description: String?,
    val routeDetail: String? = null,
    val tags: List<String>,
    val startLatitude: Double?,
    val startLongitude: Double?,
    val previewPoints: List<TrackPreviewPoint>,
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Double,
    val totalDistanceMeters: Double,
    val pointCount: Int,
    val publishedAt: String,
    val likeCount: Int,
    val favoriteCount: Int,
    val commentCount: Int,
    val downloadCount: Int,
    val viewCount: Int = 0,
    val ownerFollowingCount: Int = 0,
    val ownerFollowerCount: Int = 0,
    val isFollowingOwner: Boolean = false,
    val isLiked: Boolean,
    val isFavorited: Boolean,
    val isDownloaded: Boolean,
    val privacyTrimStartMeters: Int = 0,
    val privacyTrimEndMeters: Int = 0,
    val qualityScore: Int = 0,
    val qualityTier: Int = 0,
    val routeNumber: Int = 0,
    val source: String? = null,
    val startCity: String? = null,
    val endCity: String? = null
)
