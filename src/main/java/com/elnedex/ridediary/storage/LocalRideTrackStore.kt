/*
 * Persists ride tracks through the database DAO and keeps one in-progress recording draft as a
 * JSON string in private SharedPreferences. Track reads go through mappers that turn entities into
 * LocalRideTrack with points sorted by sequence. Writes map the other way and attach each point
 * and annotation to its owning track id. The draft path is separate: saveActiveDraft serializes
 * with toJson, and loadActiveDraft reads back with parseDraftJson. When no new-format draft
 * exists, loadActiveDraft first moves one from the older encrypted preferences. Database reads,
 * updates and deletes log and swallow exceptions, while saveTracks lets them propagate.
 */
package com.elnedex.ridediary.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Room-backed local store for ride tracks.
 * Active recording drafts are kept as JSON in SharedPreferences.
 */
class LocalRideTrackStore(context: Context) {
    /**
     * Holds the application context rather than the caller's, so the store can outlive an Activity
     * without keeping it alive; every preference file and the database are opened from it.
     */
    private val appContext = context.applicationContext
    /**
     * Opened lazily on the first database call, so constructing the store does no disk work; the
     * DAO below is obtained the same way.
     */
    private val db: AppDatabase by lazy { AppDatabase.getInstance(appContext) }
    private val dao: TrackDao by lazy { db.trackDao() }

    // Draft SharedPreferences section storing active recording draft
    private val draftPrefs: SharedPreferences by lazy {
        // Draft storage is a plain, app-private preferences file; nothing in it is encrypted.
        appContext.getSharedPreferences("ride_diary_android_draft", Context.MODE_PRIVATE)
    }

    // Legacy encrypted storage, read only to migrate an old draft
    private val legacySecurePrefs: SharedPreferences? by lazy {
        // Any failure while building the key or opening the file yields null. Because lazy caches
        // that result, later calls keep seeing null without retrying, and callers reach it only
        // through safe calls.
        runCatching {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                "ride_diary_android_tracks_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrNull()
    }

    // ──────────── Public API ────────────

    suspend fun loadTracks(): List<LocalRideTrack> {
        // Loads every track with its points and annotations in one DAO call. Any exception is
        // logged and turned into an empty list, so callers can't tell a failure from having no
        // tracks.
        return try {
            dao.loadAllWithPoints().map { it.toLocalRideTrack() }
        } catch (e: Exception) {
            Log.e(TAG, "loadTracks failed", e)
            emptyList()
        }
    }

    /**
     * Load track entities WITHOUT points and annotations (lightweight).
     * Points/annotations are loaded on demand via [loadFullTrack].
     */
    suspend fun loadTrackEntities(): List<LocalRideTrack> {
        return try {
            // Passes empty point and annotation lists, so each result keeps its stored pointCount
            // while its points list is empty.
            dao.loadAllTrackEntities().map { it.toLocalRideTrack(emptyList(), emptyList()) }
        } catch (e: Exception) {
            Log.e(TAG, "loadTrackEntities failed", e)
            emptyList()
        }
    }

    /**
     * Load a single track's full data (points + annotations) on demand.
     */
    suspend fun loadFullTrack(trackId: String): LocalRideTrack? {
        return try {
            // Returns null both for an unknown id and, through the catch, for any failure. Points
            // and annotations are fetched in two further calls only once the track row exists.
            val entity = dao.getTrack(trackId) ?: return null
            val points = dao.loadPoints(trackId)
            val annotations = dao.loadAnnotations(trackId)
            entity.toLocalRideTrack(points, annotations)
        } catch (e: Exception) {
            Log.e(TAG, "loadFullTrack failed", e)
            null
        }
    }

    /**
     * Flattens all tracks into three lists for one dao.saveAll call, stamping every point and
     * annotation with the id of the track that holds it. For example, two tracks with 10 and 5
     * points give 15 point rows. Exceptions are not caught here.
     */
    suspend fun saveTracks(tracks: List<LocalRideTrack>) {
        val trackEntities = tracks.map { it.toTrackEntity() }
        val pointEntities = tracks.flatMap { t -> t.points.map { it.toPointEntity(t.id) } }
        val annotationEntities = tracks.flatMap { t -> t.annotations.map { it.toAnnotationEntity(t.id) } }
        dao.saveAll(trackEntities, pointEntities, annotationEntities)
        Log.i(TAG, "saveTracks: saved ${tracks.size} tracks, ${pointEntities.size} points, ${annotationEntities.size} annotations")
    }

    /**
     * Prefers the plain preferences; the legacy file is consulted only when the plain key is
     * absent.
     */
    fun loadActiveDraft(): LocalRideTrack? {
        // Check new prefs first
        val newRaw = draftPrefs.getString(KEY_ACTIVE_DRAFT, null)
        // A stored but unparseable draft yields null here, without falling back to the legacy
        // file.
        if (newRaw != null) return parseDraftJson(newRaw)

        // Migrate from legacy encrypted storage
        val legacyRaw = runCatching {
            // Reading through the encrypted file can throw, so the read is wrapped and any error
            // counts as no legacy draft.
            legacySecurePrefs?.getString(KEY_ACTIVE_DRAFT, null)
        }.getOrNull()
        if (legacyRaw != null) {
            // The raw string is copied before parsing, so even a draft that fails to parse is
            // moved and then removed from the legacy file. The next call finds it in the plain
            // preferences.
            draftPrefs.edit().putString(KEY_ACTIVE_DRAFT, legacyRaw).apply()
            legacySecurePrefs?.edit()?.remove(KEY_ACTIVE_DRAFT)?.apply()
            return parseDraftJson(legacyRaw)
        }
        return null
    }

    /**
     * Rebuilds a draft from toJson output. Any exception, such as a missing id, title or
     * startedAt, makes the whole result null.
     */
    private fun parseDraftJson(raw: String): LocalRideTrack? {
        return runCatching {
            val json = JSONObject(raw)
            // optString gives an empty string for absent keys, and takeIf turns blank values into
            // null. This matches toJson, which omits null fields.
            val entity = TrackEntity(
                id = json.getString("id"),
                title = json.getString("title"),
                subtitle = json.optString("subtitle"),
                routeDetail = json.optString("routeDetail").takeIf { !it.isNullOrBlank() },
                startedAt = json.getString("startedAt"),
                endedAt = json.optString("endedAt").takeIf { !it.isNullOrBlank() },
                durationSeconds = json.optDouble("durationSeconds", 0.0),
                totalDistanceMeters = json.optDouble("totalDistanceMeters", 0.0),
                pointCount = json.optInt("pointCount", 0),
                tags = json.optJSONArray("tags")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList(),
                isRecording = json.optBoolean("isRecording", false),
                isPaused = json.optBoolean("isPaused", false),
                uploadedPointCount = json.optInt("uploadedPointCount", 0),
                lastUploadedAt = json.optString("lastUploadedAt").takeIf { !it.isNullOrBlank() },
                downloadedAt = json.optString("downloadedAt").takeIf { !it.isNullOrBlank() },
                lastUploadError = json.optString("lastUploadError").takeIf { !it.isNullOrBlank() },
                uploadedByUserId = json.optString("uploadedByUserId").takeIf { !it.isNullOrBlank() },
                uploadedBySessionId = json.optString("uploadedBySessionId").takeIf { !it.isNullOrBlank() },
                isShared = json.optBoolean("isShared", false),
                isDownloaded = json.optBoolean("isDownloaded", false),
                isMerged = json.optBoolean("isMerged", false),
                updatedAt = if (json.has("updatedAt") && !json.isNull("updatedAt")) json.optLong("updatedAt") else null,
                syncedAt = if (json.has("syncedAt") && !json.isNull("syncedAt")) json.optLong("syncedAt") else null
            )
            // Each point needs an id and a timestamp, so one point lacking either throws and
            // discards the whole draft. trackId is set to the draft's id rather than read from the
            // JSON.
            val points = json.optJSONArray("points")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    TrackPointEntity(
                        pointId = p.getString("id"),
                        trackId = entity.id,
                        timestamp = p.getString("timestamp"),
                        latitude = p.optDouble("latitude", 0.0),
                        longitude = p.optDouble("longitude", 0.0),
                        altitude = if (p.has("altitude") && !p.isNull("altitude")) p.optDouble("altitude") else null,
                        speed = if (p.has("speed") && !p.isNull("speed")) p.optDouble("speed") else null,
                        sequence = p.optInt("sequence", 0),
                        startsNewSegment = p.optBoolean("startsNewSegment", false)
                    )
                }
            } ?: emptyList()
            // Unlike points, bad annotations are skipped one by one. An entry that isn't an
            // object, or has a blank id, trackId or trimmed body, is dropped and the rest are
            // kept. Its trackId comes from the entry itself, not from the draft's id.
            val annotations = json.optJSONArray("annotations")?.let { arr ->
                (0 until arr.length()).mapNotNull { index ->
                    val item = arr.optJSONObject(index) ?: return@mapNotNull null
                    val id = item.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val trackId = item.optString("trackId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val body = item.optString("body").trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    AnnotationEntity(
                        annotationId = id,
                        trackId = trackId,
                        body = body,
                        latitude = item.optDouble("latitude", 0.0),
                        longitude = item.optDouble("longitude", 0.0),
                        createdAt = item.optString("createdAt").ifBlank { "" }
                    )
                }
            } ?: emptyList()
            // Uses the same mapper as database reads, so draft points also come back sorted by
            // sequence.
            entity.toLocalRideTrack(points, annotations)
        }.getOrNull()
    }

    /**
     * Serializes the whole track, including every point, on each call. apply() updates memory at
     * once but writes to disk asynchronously.
     */
    fun saveActiveDraft(track: LocalRideTrack) {
        val pointsPayload = track.points.map { it.toPointEntity(track.id) }
        val annotationsPayload = track.annotations.map { it.toAnnotationEntity(track.id) }
        val payload = toJson(track.toTrackEntity(), pointsPayload, annotationsPayload)
        draftPrefs.edit().putString(KEY_ACTIVE_DRAFT, payload.toString()).apply()
    }

    /**
     * Removes the draft from both stores. Errors on the legacy side are swallowed, and by then the
     * plain removal has already been queued.
     */
    fun clearActiveDraft() {
        draftPrefs.edit().remove(KEY_ACTIVE_DRAFT).apply()
        runCatching { legacySecurePrefs?.edit()?.remove(KEY_ACTIVE_DRAFT)?.apply() }
    }

    /**
     * Writes one annotation under the given track id; failures are only logged.
     */
    suspend fun upsertAnnotation(annotation: LocalTrackAnnotation, trackId: String) {
        try { dao.upsertAnnotation(annotation.toAnnotationEntity(trackId)) }
        catch (e: Exception) { Log.e(TAG, "upsertAnnotation failed", e) }
    }

    suspend fun deleteTrack(trackId: String) {
        try { dao.deleteTrack(trackId) }
        catch (e: Exception) { Log.e(TAG, "deleteTrack failed", e) }
    }

    suspend fun deleteAnnotation(annotationId: String) {
        try { dao.deleteAnnotation(annotationId) }
        catch (e: Exception) { Log.e(TAG, "deleteAnnotation failed", e) }
    }

    /**
     * Passes only the track row to the DAO; points and annotations are not part of this write.
     */
    suspend fun updateTrackOnly(track: LocalRideTrack) {
        try { dao.updateTrackEntity(track.toTrackEntity()) }
        catch (e: Exception) { Log.e(TAG, "updateTrackOnly failed", e) }
    }

    suspend fun updateTrackSyncedAt(trackId: String, syncedAt: Long) {
        try {
            // Reads the current row and writes a copy with only syncedAt changed. An unknown id is
            // a silent no-op.
            val entity = dao.getTrack(trackId) ?: return
            dao.updateTrackEntity(entity.copy(syncedAt = syncedAt))
        } catch (e: Exception) { Log.e(TAG, "updateTrackSyncedAt failed", e) }
    }

    // ──────────── Mappers ────────────

    private fun LocalRideTrack.toTrackEntity() = TrackEntity(
        id = id, title = title, subtitle = subtitle, routeDetail = routeDetail ?: "",
        startedAt = startedAt, endedAt = endedAt, durationSeconds = durationSeconds,
        totalDistanceMeters = totalDistanceMeters, pointCount = pointCount,
        tags = tags, isRecording = isRecording, isPaused = isPaused,
        uploadedPointCount = uploadedPointCount, lastUploadedAt = lastUploadedAt,
        downloadedAt = downloadedAt, downloadedFromOwnerUserId = downloadedFromOwnerUserId,
        downloadedFromOwnerDisplayName = downloadedFromOwnerDisplayName,
        lastUploadError = lastUploadError, uploadedByUserId = uploadedByUserId,
        uploadedBySessionId = uploadedBySessionId, isShared = isShared,
        isDownloaded = isDownloaded, isMerged = isMerged,
        updatedAt = updatedAt, syncedAt = syncedAt
    )

    /**
     * The entity's trackId comes from the parameter, not from the point.
     */
    private fun TrackPoint.toPointEntity(trackId: String) = TrackPointEntity(
        pointId = id, trackId = trackId, timestamp = timestamp,
        latitude = latitude, longitude = longitude, altitude = altitude,
        speed = speed, sequence = sequence, startsNewSegment = startsNewSegment
    )

    /**
     * trackId comes from the caller, so an annotation whose own trackId differs is stored under
     * the parameter's value.
     */
    private fun LocalTrackAnnotation.toAnnotationEntity(trackId: String) = AnnotationEntity(
        annotationId = id, trackId = trackId, body = body,
        latitude = latitude, longitude = longitude, createdAt = createdAt
    )

    private fun TrackWithPoints.toLocalRideTrack() = track.toLocalRideTrack(
        points, annotations
    )

    /**
     * A null routeDetail becomes an empty string. Points are sorted by sequence before mapping, so
     * sequences 3, 1, 2 come out as 1, 2, 3, while annotations keep the order they were given in.
     */
    private fun TrackEntity.toLocalRideTrack(
        points: List<TrackPointEntity>,
        annotations: List<AnnotationEntity>
    ) = LocalRideTrack(
        id = id, title = title, subtitle = subtitle, routeDetail = routeDetail ?: "",
        startedAt = startedAt, endedAt = endedAt,
        durationSeconds = durationSeconds, totalDistanceMeters = totalDistanceMeters,
        pointCount = pointCount, points = points.sortedBy { it.sequence }.map { it.toTrackPoint() },
        tags = tags, isDownloaded = isDownloaded, isMerged = isMerged,
        isRecording = isRecording, isPaused = isPaused,
        uploadedPointCount = uploadedPointCount, lastUploadedAt = lastUploadedAt,
        downloadedAt = downloadedAt, downloadedFromOwnerUserId = downloadedFromOwnerUserId,
        downloadedFromOwnerDisplayName = downloadedFromOwnerDisplayName,
        lastUploadError = lastUploadError, uploadedByUserId = uploadedByUserId,
        uploadedBySessionId = uploadedBySessionId, isShared = isShared,
        annotations = annotations.map { it.toLocalTrackAnnotation() },
        updatedAt = updatedAt, syncedAt = syncedAt
    )

    private fun TrackPointEntity.toTrackPoint() = TrackPoint(
        id = pointId, timestamp = timestamp, latitude = latitude, longitude = longitude,
        altitude = altitude, speed = speed, sequence = sequence,
        startsNewSegment = startsNewSegment
    )

    private fun AnnotationEntity.toLocalTrackAnnotation() = LocalTrackAnnotation(
        id = annotationId, trackId = trackId, body = body,
        latitude = latitude, longitude = longitude, createdAt = createdAt
    )

    /**
     * Produces the format that parseDraftJson reads. Nullable fields are omitted rather than
     * written as JSON null. The two downloadedFromOwner fields are not written and parseDraftJson
     * does not read them, so a reloaded draft does not carry them.
     */
    private fun toJson(
        track: TrackEntity,
        points: List<TrackPointEntity>,
        annotations: List<AnnotationEntity>
    ): JSONObject = JSONObject().apply {
        put("id", track.id)
        put("title", track.title)
        put("subtitle", track.subtitle)
        // Round trip example: a null routeDetail is written as an empty string, read back as null,
        // and mapped to an empty string again.
        put("routeDetail", track.routeDetail ?: "")
        put("startedAt", track.startedAt)
        if (track.endedAt != null) put("endedAt", track.endedAt)
        put("durationSeconds", track.durationSeconds)
        put("totalDistanceMeters", track.totalDistanceMeters)
        put("pointCount", track.pointCount)
        // Builds the array from the tag list; parseDraftJson reads it back by index.
        put("tags", JSONArray(track.tags))
        put("isRecording", track.isRecording)
        put("isPaused", track.isPaused)
        put("uploadedPointCount", track.uploadedPointCount)
        if (track.lastUploadedAt != null) put("lastUploadedAt", track.lastUploadedAt)
        if (track.downloadedAt != null) put("downloadedAt", track.downloadedAt)
        if (track.lastUploadError != null) put("lastUploadError", track.lastUploadError)
        if (track.uploadedByUserId != null) put("uploadedByUserId", track.uploadedByUserId)
        if (track.uploadedBySessionId != null) put("uploadedBySessionId", track.uploadedBySessionId)
        put("isShared", track.isShared)
        put("isDownloaded", track.isDownloaded)
        put("isMerged", track.isMerged)
        // Read back with optLong only when present and non-null, so an absent timestamp stays null
        // rather than becoming 0.
        if (track.updatedAt != null) put("updatedAt", track.updatedAt)
        if (track.syncedAt != null) put("syncedAt", track.syncedAt)
        val pointsArr = JSONArray()
        points.forEach { p ->
            pointsArr.put(JSONObject().apply {
                put("id", p.pointId); put("timestamp", p.timestamp)
                put("latitude", p.latitude); put("longitude", p.longitude)
                // Omitted altitude and speed come back as null, not 0.0.
                if (p.altitude != null) put("altitude", p.altitude)
                if (p.speed != null) put("speed", p.speed)
                put("sequence", p.sequence); put("startsNewSegment", p.startsNewSegment)
            })
        }
        put("points", pointsArr)
        val annsArr = JSONArray()
        annotations.forEach { a ->
            annsArr.put(JSONObject().apply {
                put("id", a.annotationId); put("trackId", a.trackId); put("body", a.body)
                put("latitude", a.latitude); put("longitude", a.longitude)
                put("createdAt", a.createdAt)
            })
        }
        put("annotations", annsArr)
    }

    companion object {
        /**
         * Shared by the plain and legacy preference files, which lets loadActiveDraft move a draft
         * without renaming it.
         */
        private const val KEY_ACTIVE_DRAFT = "activeRecordingDraft"

        private const val TAG = "LocalRideTrackStore"
    }
}
