/*
 * Loads a track row with every point and annotation whose trackId matches its id, as one Room
 * result.
 */
package com.elnedex.ridediary.storage

import androidx.room.Embedded
import androidx.room.Relation

data class TrackWithPoints(
    @Embedded val track: TrackEntity,
    @Relation(parentColumn = "id", entityColumn = "trackId")
    val points: List<TrackPointEntity>,
    @Relation(parentColumn = "id", entityColumn = "trackId")
    val annotations: List<AnnotationEntity>,
)
