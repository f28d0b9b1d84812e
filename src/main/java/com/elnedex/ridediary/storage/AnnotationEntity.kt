/*
 * Defines the Room table of notes pinned to a coordinate on a track, keyed by annotationId and
 * tied to one track row.
 */
package com.elnedex.ridediary.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a track row removes its annotations through the cascade, and the trackId index serves
 * per-track lookups and those cascade deletes.
 */
@Entity(
    tableName = "track_annotations",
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
data class AnnotationEntity(
    @PrimaryKey val annotationId: String,
    val trackId: String,
    val body: String,
    val latitude: Double,
    val longitude: Double,
    val createdAt: String
)
