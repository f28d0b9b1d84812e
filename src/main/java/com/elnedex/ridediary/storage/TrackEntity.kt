/*
 * Describes one recorded track as a Room row in the tracks table, holding its timing, distance,
 * point count, recording and pause state, upload progress and download origin.
 */
package com.elnedex.ridediary.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The track_points table references id through a cascading foreign key, so deleting a track row
 * also deletes its points; fields that have defaults can be left out when constructing.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val id: String,
    val title: String,
    val subtitle: String,
    val routeDetail: String?,
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Double,
    val totalDistanceMeters: Double,
    val pointCount: Int,
    val tags: List<String>,
    val isRecording: Boolean,
    val isPaused: Boolean,
    val uploadedPointCount: Int,
    val lastUploadedAt: String?,
    val downloadedAt: String? = null,
    val downloadedFromOwnerUserId: String? = null,
    val downloadedFromOwnerDisplayName: String? = null,
    val lastUploadError: String?,
    val uploadedByUserId: String?,
    val uploadedBySessionId: String?,
    val isShared: Boolean,
    val isDownloaded: Boolean,
    val isMerged: Boolean = false,
    val updatedAt: Long? = null,
    val syncedAt: Long? = null,
)
