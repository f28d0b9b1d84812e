/*
 * Stores each position of a track as a row in track_points, linked to its parent track by trackId
 * and carrying a sequence number and a flag marking a segment start.
 */
package com.elnedex.ridediary.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent track cascades to these rows, and the trackId index covers lookups of a
 * track's points.
 */
@Entity(
    tableName = "track_points",
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["id"],
            childColumns = ["trackId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["trackId"])]
)
/**
 * Altitude and speed may be null.
 */
data class TrackPointEntity(
    @PrimaryKey val pointId: String,
    val trackId: String,
    val timestamp: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val speed: Double?,
    val sequence: Int,
    val startsNewSegment: Boolean,
)
