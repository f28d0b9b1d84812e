/*
 * Holds the Room queries for tracks, points and annotations. saveAll makes the stored tracks match
 * a given list in one transaction. It updates or inserts each track, replaces points and
 * annotations by key, then deletes every stored track missing from the list, whose children go
 * with it through the cascades. The other methods read single tracks, their ordered children,
 * per-track statistics and summaries of the rider's own tracks.
 */
package com.elnedex.ridediary.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.elnedex.ridediary.model.TrackPointStats
import com.elnedex.ridediary.model.TrackSummaryForStats

@Dao
interface TrackDao {

    @Transaction
    suspend fun saveAll(
        tracks: List<TrackEntity>,
        allPoints: List<TrackPointEntity>,
        allAnnotations: List<AnnotationEntity>
    ) {
        // Updating first and inserting only when no row matched keeps an existing track row in
        // place. A REPLACE insert would delete and reinsert it, and the cascade would wipe its
        // points and annotations.
        for (track in tracks) {
            val updated = updateTrackEntity(track)
            if (updated == 0) {
                insertTrack(track)
            }
        }
        // Children are written after their tracks, so each trackId already has a parent row when
        // the foreign key is checked. Empty lists are skipped.
        if (allPoints.isNotEmpty()) upsertPoints(allPoints)
        if (allAnnotations.isNotEmpty()) upsertAnnotations(allAnnotations)

        // Remove stored tracks that are not part of the saved set
        val incomingIds = tracks.map { it.id }.toSet()
        // For example, stored ids {a, b, c} with incoming {b, d} give orphans {a, c}. An empty
        // track list deletes every stored track.
        val orphanIds = getAllTrackIds().toSet() - incomingIds
        for (id in orphanIds) deleteTrack(id)
    }

    /**
     * With ABORT, a duplicate id fails the whole saveAll transaction. saveAll reaches this only
     * after updateTrackEntity matched no row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTrack(track: TrackEntity)

    /**
     * Matches by primary key and returns the count of rows changed, so 0 means the track is not
     * stored yet.
     */
    @Update
    suspend fun updateTrackEntity(track: TrackEntity): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPoints(points: List<TrackPointEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAnnotations(annotations: List<AnnotationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAnnotation(annotation: AnnotationEntity)

    @Query("DELETE FROM tracks WHERE id = :trackId")
    suspend fun deleteTrack(trackId: String)

    @Query("DELETE FROM track_annotations WHERE annotationId = :id")
    suspend fun deleteAnnotation(id: String)

    @Query("SELECT * FROM tracks ORDER BY startedAt DESC")
    suspend fun loadAllTrackEntities(): List<TrackEntity>

    @Transaction
    @Query("SELECT * FROM tracks ORDER BY startedAt DESC")
    suspend fun loadAllWithPoints(): List<TrackWithPoints>

    @Query("SELECT * FROM track_points WHERE trackId = :id ORDER BY sequence ASC")
    suspend fun loadPoints(id: String): List<TrackPointEntity>

    @Query("SELECT * FROM track_annotations WHERE trackId = :id ORDER BY createdAt ASC")
    suspend fun loadAnnotations(id: String): List<AnnotationEntity>

    /**
     * Returns null when no track has that id.
     */
    @Query("SELECT * FROM tracks WHERE id = :trackId")
    suspend fun getTrack(trackId: String): TrackEntity?

    @Query("SELECT MAX(speed) AS maxSpeed, AVG(speed) AS avgSpeed, MAX(altitude) AS maxAltitude FROM track_points WHERE trackId = :trackId")
    suspend fun getTrackPointStats(trackId: String): TrackPointStats?

    @Query("DELETE FROM tracks")
    suspend fun deleteAllTracks()

    /**
     * saveAll compares this list against the incoming ids to find tracks to delete.
     */
    @Query("SELECT id FROM tracks")
    suspend fun getAllTrackIds(): List<String>

    /**
     * Only tracks with a null downloadedFromOwnerUserId (the rider's own) are summarised.
     */
    @Query("SELECT id, title, startedAt, durationSeconds, totalDistanceMeters FROM tracks WHERE downloadedFromOwnerUserId IS NULL")
    suspend fun loadAllOwnTrackSummaries(): List<TrackSummaryForStats>
}
