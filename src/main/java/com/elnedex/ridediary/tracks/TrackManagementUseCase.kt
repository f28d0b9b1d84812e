/*
 * Manages a rider's locally stored tracks and their cloud counterparts: deleting, merging,
 * importing and editing tracks and annotations, and publishing, unpublishing and downloading
 * shared tracks. Each operation reads the current list through readLocalTracks or the store,
 * builds a new list, hands persistence to localTrackStore (often in a launched coroutine) and
 * reports the new list and progress through updateState. Sets of in-flight track ids are sent as
 * transforms of the current set, so a flag set at the start of a coroutine is cleared by a
 * matching removal on every exit path shown. Cloud calls need a member session, checked through
 * isMemberSession before any publish, unpublish or download work starts.
 */
package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.storage.LocalRideTrackStore
import com.elnedex.ridediary.ui.SharePublishFailure
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets its collaborators as lambdas: session checks, guest ids, the in-memory track list, a
 * suspend uploader that reports success as a Boolean, a hook run after publish or download, and
 * updateState, which takes a block that fills in a StateUpdate.
 */
class TrackManagementUseCase(
    private val apiClient: RideDiaryApiClient,
    internal val localTrackStore: LocalRideTrackStore,
    private val scope: CoroutineScope,
    private val isMemberSession: () -> Boolean,
    private val readGuestUserId: () -> String?,
    private val readGuestSessionId: () -> String?,
    private val readLocalTracks: () -> List<LocalRideTrack>,
    private val uploadeSingleBlocking: suspend (trackId: String) -> Boolean,
    private val onReconciled: suspend () -> Unit,
    internal val updateState: ((StateUpdate) -> Unit) -> Unit,
) {
    enum class SyncMetadataStatus { NEEDS_SYNC, UP_TO_DATE, LOCAL_ONLY, DOWNLOADED }

    /**
     * A mutable bag of changes passed to the updateState block; plain fields carry new values,
     * while the id-set fields are functions from the previous set to the next one, such as adding
     * or removing a single id.
     */
    class StateUpdate {
        var isMutating: Boolean? = null
        var localTracks: List<LocalRideTrack>? = null
        var currentRecordingTrack: LocalRideTrack? = null
        var publishingTrackIds: ((Set<String>) -> Set<String>)? = null
        var unpublishingTrackIds: ((Set<String>) -> Set<String>)? = null
        var downloadingTrackIds: ((Set<String>) -> Set<String>)? = null
        var syncingMetadataTrackIds: ((Set<String>) -> Set<String>)? = null
        var currentGuestUserId: String? = null
        var currentGuestSessionId: String? = null
        var cloudTracks: List<CloudTrackSummary>? = null
        var errorMessage: String? = null
        var sharePublishFailure: SharePublishFailure? = null
        var publishedLocalTrackIds: ((Set<String>) -> Set<String>)? = null
    }

    /**
     * Persistence runs in a launched coroutine, while the in-memory list is filtered directly, so
     * the state update does not wait for the store write to finish.
     */
    fun deleteLocalTracks(trackIds: Set<String>) {
        if (trackIds.isEmpty()) return
        scope.launch {
            localTrackStore.saveTracks(localTrackStore.loadTracks().filterNot { it.id in trackIds })
        }
        updateState { state ->
            state.localTracks = readLocalTracks().filterNot { it.id in trackIds }
            // Clears the current recording track whenever any deletion happens, whether or not
            // that track was among the deleted ids.
            state.currentRecordingTrack = null
        }
    }

    /**
     * Merges at least two of the selected recorded tracks into one new track with a fresh id,
     * optionally dropping the originals; downloaded tracks are never merged.
     */
    fun mergeLocalTracks(
        trackIds: Set<String>,
        deleteOriginal: Boolean = false,
    ) {
        scope.launch(Dispatchers.Default) {
            val currentTracks = localTrackStore.loadTracks()
            val selected = currentTracks
                .filter { it.id in trackIds && !it.isDownloaded }
                .sortedBy { it.startedAt }
            // Fewer than two eligible tracks, because of unknown ids or downloaded tracks, ends
            // the merge silently with no state change.
            if (selected.size < 2) return@launch

            val first = selected.first()
            val last = selected.last()
            val mergedId = UUID.randomUUID().toString()
            // A last track that is still open, with no endedAt, uses its start time as the merged
            // end time.
            val endedAt = last.endedAt ?: last.startedAt
            // Points are renumbered across tracks; each following track starts a new segment.
            val mergedPoints = selected.flatMapIndexed { trackIndex, track ->
                track.points.mapIndexed { pointIndex, point ->
                    point.copy(
                        id = UUID.randomUUID().toString(),
                        sequence = selected.take(trackIndex).sumOf { it.points.size } + pointIndex,
                        startsNewSegment = (trackIndex > 0 && pointIndex == 0) || point.startsNewSegment,
                    )
                }
            }
            // Annotations are sorted by createdAt within each source track, not across them, then
            // moved onto the merged id with new ids of their own.
            val mergedAnnotations = selected.flatMap { track ->
                track.annotations.map {
                    it.copy(
                        id = UUID.randomUUID().toString(),
                        trackId = mergedId,
                    )
                }.sortedBy { it.createdAt }
            }
            // Annotations that share a body, coordinates to six decimals and a creation time
            // collapse to the first one, so merging tracks that carry copies of the same note
            // keeps it once.
            val dedupedAnnotations = deduplicate(mergedAnnotations)

            val mergedTrack = LocalRideTrack(
                id = mergedId,
                title = buildTitle(first.startedAt, endedAt),
                subtitle = "请把这里改成起点途经点终点及路线的介绍信息作为标题和搜索词",
                startedAt = first.startedAt,
                endedAt = endedAt,
                durationSeconds = selected.sumOf { it.durationSeconds },
                totalDistanceMeters = selected.sumOf { it.totalDistanceMeters },
                pointCount = mergedPoints.size,
                points = mergedPoints,
                tags = emptyList(),
                isMerged = true,
                annotations = dedupedAnnotations,
            )
            // The merged track is prepended and the whole list re-sorted newest first; with
            // deleteOriginal false, the originals stay beside it.
            val selectedIds = selected.map { it.id }.toSet()
            val next = (listOf(mergedTrack) + currentTracks.filterNot {
                deleteOriginal && it.id in selectedIds
            }).sortedByDescending { it.startedAt }
            try {
                localTrackStore.saveTracks(next)
                withContext(Dispatchers.Main) {
                    updateState { it.localTracks = next }
                }
            } catch (_: Exception) {
                // On a save failure the list loaded at the start is written back and republished,
                // so the store and state return to their pre-merge contents.
                localTrackStore.saveTracks(currentTracks)
                withContext(Dispatchers.Main) {
                    updateState { it.localTracks = currentTracks }
                }
            }
        }
    }

    /**
     * Places the imported track at the head of the stored list without sorting or checking for an
     * existing id; a save failure only sets an error message.
     */
    fun importTrack(track: LocalRideTrack) {
        scope.launch(Dispatchers.Default) {
            val next = listOf(track) + localTrackStore.loadTracks()
            try {
                localTrackStore.saveTracks(next)
                withContext(Dispatchers.Main) {
                    updateState { it.localTracks = next }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    updateState { it.errorMessage = "导入失败" }
                }
            }
        }
    }

    fun updateLocalTrackSubtitle(trackId: String, subtitle: String) {
        updateTrack(trackId) { it.copy(subtitle = subtitle, updatedAt = System.currentTimeMillis()) }
    }

    fun updateLocalTrackRouteDetail(trackId: String, routeDetail: String) {
        updateTrack(trackId) { it.copy(routeDetail = routeDetail, updatedAt = System.currentTimeMillis()) }
    }

    fun updateLocalTrackTags(trackId: String, tags: List<String>) {
        updateTrack(trackId) { it.copy(tags = tags, updatedAt = System.currentTimeMillis()) }
    }

    /**
     * Pushes title, subtitle, route detail and tags to the cloud and stamps syncedAt, keeping the
     * id in the syncing set for the duration.
     */
    fun syncTrackMetadata(trackId: String) {
        scope.launch {
            updateState { it.syncingMetadataTrackIds = { ids -> ids + trackId }; it.errorMessage = null }
            val track = readLocalTracks().firstOrNull { it.id == trackId }
            if (track == null) {
                updateState { it.syncingMetadataTrackIds = { ids -> ids - trackId }; it.errorMessage = "路线不存在" }
                return@launch
            }
            // The store's syncedAt update sits inside runCatching, so a failing local write takes
            // the same error path as a failing network call.
            runCatching {
                apiClient.updateTrackMetadata(
                    trackId = track.id,
                    title = track.title,
                    subtitle = track.subtitle,
                    routeDetail = track.routeDetail,
                    tags = track.tags,
                )
                localTrackStore.updateTrackSyncedAt(track.id, System.currentTimeMillis())
            }.onSuccess {
                // The in-memory syncedAt comes from a second clock read, so it can differ by a few
                // milliseconds from the stored value.
                val updated = readLocalTracks().map { item ->
                    if (item.id == trackId) {
                        item.copy(
                            syncedAt = System.currentTimeMillis(),
                        )
                    } else {
                        item
                    }
                }
                updateState {
                    it.localTracks = updated
                    it.syncingMetadataTrackIds = { ids -> ids - trackId }
                }
            }.onFailure { error ->
                updateState {
                    it.syncingMetadataTrackIds = { ids -> ids - trackId }
                    it.errorMessage = error.message ?: "同步失败"
                }
            }
        }
    }

    /**
     * Adds a text note of at most 80 trimmed characters; a blank note, an unknown track, or no
     * coordinates and no points to fall back on all end the call with nothing saved.
     */
    fun addLocalTrackTextAnnotation(trackId: String, body: String, latitude: Double?, longitude: Double?) {
        scope.launch {
            val track = localTrackStore.loadFullTrack(trackId) ?: return@launch
            val cleanBody = body.trim().take(80)
            if (cleanBody.isEmpty()) return@launch
            // A missing coordinate falls back to the track's last recorded point, so a note
            // without a location is pinned where the ride ended.
            val nextLatitude = latitude ?: track.points.lastOrNull()?.latitude ?: return@launch
            val nextLongitude = longitude ?: track.points.lastOrNull()?.longitude ?: return@launch
            val annotation = LocalTrackAnnotation(
                id = UUID.randomUUID().toString(),
                trackId = trackId,
                body = cleanBody,
                latitude = nextLatitude,
                longitude = nextLongitude,
                createdAt = Instant.now().toString(),
            )
            val updated = track.copy(annotations = deduplicate(track.annotations + annotation))
            saveAndUpdate(updated)
            // The note is sent to the cloud only once some points have been uploaded; an upload
            // failure is ignored and the local copy stays.
            if (updated.uploadedPointCount <= 0) return@launch
            runCatching { apiClient.createTrackAnnotation(annotation) }
        }
    }

    /**
     * Edits one annotation body locally, with the same trimming and 80-character limit as adding;
     * an unknown annotation id leaves the list unchanged but still triggers a save.
     */
    fun updateLocalAnnotation(trackId: String, annotationId: String, note: String) {
        val track = readLocalTracks().firstOrNull { it.id == trackId } ?: return
        val cleanBody = note.trim().take(80)
        if (cleanBody.isEmpty()) return
        val updated = track.copy(
            annotations = track.annotations.map { annotation ->
                if (annotation.id == annotationId) annotation.copy(body = cleanBody) else annotation
            },
        )
        saveAndUpdate(updated)
        // The upload check uses the track as read before the edit; the remote call's failure is
        // swallowed.
        if (track.uploadedPointCount > 0) {
            scope.launch { runCatching { apiClient.updateTrackAnnotation(trackId, annotationId, cleanBody) } }
        }
    }

    fun deleteLocalAnnotation(trackId: String, annotationId: String) {
        val track = readLocalTracks().firstOrNull { it.id == trackId } ?: return
        val updated = track.copy(annotations = track.annotations.filterNot { it.id == annotationId })
        saveAndUpdate(updated)
        // Saving upserts the annotations that remain, so the removed row is deleted on its own.
        scope.launch { localTrackStore.deleteAnnotation(annotationId) }
        if (track.uploadedPointCount > 0) {
            scope.launch { runCatching { apiClient.deleteTrackAnnotation(trackId, annotationId) } }
        }
    }

    /**
     * Publishes a track for sharing: ensures a session, uploads any points not yet sent, creates
     * the cloud track, reconciles annotations and publishes with the given privacy trims.
     */
    fun publishLocalTrack(
        trackId: String,
        privacyTrimStartMeters: Int = 0,
        privacyTrimEndMeters: Int = 0,
        source: String = "self_recorded",
    ) {
        if (!isMemberSession()) {
            updateState { it.errorMessage = "游客模式仅支持本地记录，登录会员后可上传和分享" }
            return
        }
        scope.launch {
            // Clears any earlier share failure and error before starting, so the UI shows only the
            // outcome of this attempt.
            updateState { it.publishingTrackIds = { ids -> ids + trackId }; it.sharePublishFailure = null; it.errorMessage = null }
            val sourceTrack = readLocalTracks().firstOrNull { it.id == trackId } ?: run {
                updateState { it.publishingTrackIds = { ids -> ids - trackId } }
                return@launch
            }
            val session = runCatching { apiClient.ensureGuestSession() }.getOrElse { error ->
                updateState {
                    it.publishingTrackIds = { ids -> ids - trackId }
                    it.sharePublishFailure = SharePublishFailure(trackId, error.message ?: "获取当前账号失败")
                }
                return@launch
            }
            // For example, 120 points with 80 uploaded triggers the uploader first; a false result
            // ends the publish with only the in-flight flag cleared.
            if (sourceTrack.uploadedPointCount < sourceTrack.pointCount) {
                val uploadSuccess = uploadeSingleBlocking(trackId)
                if (!uploadSuccess) {
                    updateState { it.publishingTrackIds = { ids -> ids - trackId } }
                    return@launch
                }
            }

            // Re-reads the track because the upload may have changed its uploaded state; if it has
            // vanished meanwhile, the copy read earlier is used.
            val track = readLocalTracks().firstOrNull { it.id == trackId } ?: sourceTrack
            // The three cloud steps run in order inside one runCatching, so a failure in any of
            // them, including annotation sync, reports a share failure and skips the local update.
            runCatching {
                apiClient.createCloudTrack(track, session)
                val trackToPublish = syncAnnotations(track, session)
                apiClient.publishTrack(trackToPublish, privacyTrimStartMeters, privacyTrimEndMeters, source)
            }.onFailure { error ->
                updateState {
                    it.publishingTrackIds = { ids -> ids - trackId }
                    it.sharePublishFailure = SharePublishFailure(trackId, error.message ?: "发布失败")
                }
                return@launch
            }

            val publishedTrack = track.copy(isShared = true, syncedAt = System.currentTimeMillis())
            // The stored record is updated in a separate coroutine, while the in-memory list gets
            // the shared copy at once.
            scope.launch { localTrackStore.updateTrackOnly(publishedTrack) }
            updateState {
                it.localTracks = readLocalTracks().map { item ->
                    if (item.id == trackId) publishedTrack else item
                }
                it.publishingTrackIds = { ids -> ids - trackId }
            }
            onReconciled()
        }
    }

    /**
     * Withdraws a shared track and, on success, marks it unshared locally and reloads the user's
     * cloud list.
     */
    fun unpublishLocalTrack(trackId: String) {
        if (!isMemberSession()) {
            updateState { it.errorMessage = "游客模式仅支持本地记录，登录会员后可管理分享" }
            return
        }
        scope.launch {
            updateState { it.unpublishingTrackIds = { ids -> ids + trackId } }
            // The finally block clears the unpublishing flag on every exit, including the early
            // returns for a session error or an unknown track.
            try {
                runCatching { apiClient.ensureGuestSession() }.getOrElse { error ->
                    updateState { it.errorMessage = error.message ?: "获取当前账号失败" }
                    return@launch
                }

                if (readLocalTracks().none { it.id == trackId }) return@launch

                runCatching {
                    apiClient.unpublishTrack(trackId)
                }.onSuccess {
                    val updated = readLocalTracks().first { it.id == trackId }.copy(isShared = false)
                    localTrackStore.updateTrackOnly(updated)
                    updateState {
                        it.localTracks = readLocalTracks().map { item ->
                            if (item.id == trackId) updated else item
                        }
                        it.publishedLocalTrackIds = { ids -> ids - trackId }
                    }
                    // A failed refresh of the cloud list is ignored; the local unshare has already
                    // been applied.
                    runCatching { apiClient.listMyTracks() }.onSuccess { refreshedTracks ->
                        updateState {
                            it.cloudTracks = refreshedTracks
                            it.currentGuestUserId = readGuestUserId()
                            it.currentGuestSessionId = readGuestSessionId()
                        }
                    }
                }.onFailure { error ->
                    updateState { it.errorMessage = error.message ?: "取消分享失败" }
                }
            } finally {
                updateState { it.unpublishingTrackIds = { ids -> ids - trackId } }
            }
        }
    }

    /**
     * Downloads a published track into local storage as a read-only copy marked as downloaded and
     * unshared.
     */
    fun downloadPublishedTrack(trackId: String) {
        if (!isMemberSession()) {
            updateState { it.errorMessage = "游客模式仅支持本地记录，登录会员后可下载路线" }
            return
        }
        scope.launch {
            updateState { it.downloadingTrackIds = { ids -> ids + trackId }; it.errorMessage = null }
            val downloadedPackage = runCatching {
                apiClient.downloadPublishedTrack(trackId)
            }.getOrElse { error ->
                updateState {
                    it.downloadingTrackIds = { ids -> ids - trackId }
                    it.errorMessage = error.message ?: "路线下载失败"
                }
                return@launch
            }
            val downloadedAt = downloadedPackage.downloadedAt
            // An unparseable download time leaves the date part of the title empty, so the title
            // becomes just the fixed prefix.
            val downloadedAtText = runCatching {
                TITLE_FORMATTER.format(Instant.parse(downloadedAt).atZone(ZoneId.systemDefault()))
            }.getOrDefault("")
            val title = "下载$downloadedAtText"
            val downloadedTrack = LocalRideTrack(
                id = downloadedPackage.track.id,
                title = title,
                subtitle = downloadedPackage.track.description.orEmpty(),
                routeDetail = downloadedPackage.track.routeDetail.orEmpty(),
                startedAt = downloadedPackage.track.startedAt,
                endedAt = downloadedPackage.track.endedAt,
                durationSeconds = downloadedPackage.track.durationSeconds,
                totalDistanceMeters = downloadedPackage.track.totalDistanceMeters,
                pointCount = downloadedPackage.points.size,
                points = downloadedPackage.points,
                tags = downloadedPackage.track.tags,
                isDownloaded = true,
                isShared = false,
                downloadedAt = downloadedAt,
                downloadedFromOwnerUserId = downloadedPackage.track.ownerUserId.takeIf { it.isNotBlank() },
                downloadedFromOwnerDisplayName = downloadedPackage.track.ownerDisplayName,
                annotationsEnabled = downloadedPackage.annotationsEnabled,
                annotations = downloadedPackage.annotations,
            )
            // Any existing local track with the same id is replaced, so downloading the same track
            // twice keeps one copy, sorted newest first.
            val nextTracks = (
                readLocalTracks().filterNot { it.id == trackId } + downloadedTrack
                ).sortedByDescending { it.startedAt }
            localTrackStore.saveTracks(nextTracks)
            updateState {
                it.localTracks = nextTracks
                it.downloadingTrackIds = { ids -> ids - trackId }
            }
            onReconciled()
        }
    }

    /**
     * Applies a transform to one track and saves only that track; the id must exist in
     * readLocalTracks, since first throws otherwise.
     */
    private fun updateTrack(trackId: String, transform: (LocalRideTrack) -> LocalRideTrack) {
        val tracks = readLocalTracks()
        val current = tracks.first { it.id == trackId }
        val updated = transform(current)
        val next = tracks.map { if (it.id == trackId) updated else it }
        scope.launch { localTrackStore.updateTrackOnly(updated) }
        updateState { it.localTracks = next }
    }

    /**
     * Writes the whole list with the given track swapped in; a track not already in the list
     * leaves the list unchanged.
     */
    private fun saveAndUpdate(track: LocalRideTrack) {
        val next = readLocalTracks().map { if (it.id == track.id) track else it }
        scope.launch { localTrackStore.saveTracks(next) }
        updateState { it.localTracks = next }
    }

    // Uploads local annotations the cloud copy lacks and returns the track with the cloud's annotations.
    private suspend fun syncAnnotations(track: LocalRideTrack, session: GuestSession): LocalRideTrack {
        // Compares by signature rather than id, because local and cloud copies of the same note
        // can carry different ids.
        val localAnnotations = deduplicate(track.annotations)
        // An unreachable cloud detail counts as having no annotations, so every local one is sent.
        val cloudDetail = runCatching { apiClient.getMyTrackDetail(track.id, session) }.getOrNull()
        val cloudSignatures = cloudDetail?.annotations?.map(::sig)?.toSet().orEmpty()
        val missing = localAnnotations.filterNot { sig(it) in cloudSignatures }
        // Each create is attempted independently; one failure does not stop the rest.
        missing.forEach { annotation ->
            runCatching { apiClient.createTrackAnnotation(annotation) }
        }
        // When nothing was missing, the local track is published as it is, without fetching the
        // cloud detail again.
        if (missing.isEmpty()) return track
        // This fetch is not wrapped, so a failure here propagates to the caller's runCatching and
        // fails the publish.
        val refreshed = apiClient.getMyTrackDetail(track.id, session)
        return track.copy(
            annotations = refreshed.annotations,
            annotationsEnabled = refreshed.annotationsEnabled,
        )
    }

    // Identity key of an annotation, used to detect duplicates.
    private fun sig(annotation: LocalTrackAnnotation): String =
        listOf(
            annotation.body.trim().ifBlank { "地点标注" },
            String.format(Locale.US, "%.6f", annotation.latitude),
            String.format(Locale.US, "%.6f", annotation.longitude),
            annotation.createdAt.trim(),
            "text",
        ).joinToString("|")

    /**
     * Keeps the first annotation for each signature and preserves order, because add returns false
     * for a signature already seen.
     */
    private fun deduplicate(annotations: List<LocalTrackAnnotation>): List<LocalTrackAnnotation> {
        val seen = linkedSetOf<String>()
        return annotations.filter { seen.add(sig(it)) }
    }

    /**
     * Builds the merged title from start and end times in the device zone; an unparseable start
     * becomes "--" and an unparseable end reuses the start text.
     */
    private fun buildTitle(startedAt: String, endedAt: String): String {
        val zone = ZoneId.systemDefault()
        val startTime = runCatching { Instant.parse(startedAt).atZone(zone) }.getOrNull()
        val endTime = runCatching { Instant.parse(endedAt).atZone(zone) }.getOrNull()
        val startText = startTime?.let(TITLE_FORMATTER::format) ?: "--"
        val endText = endTime?.let {
            // On the same calendar day only the end's time is shown, for example "3.5 08:00" to
            // "10:30"; across days, or when the start did not parse, the end gets the full format.
            if (startTime != null && startTime.toLocalDate() == it.toLocalDate()) {
                DateTimeFormatter.ofPattern("HH:mm").format(it)
            } else {
                TITLE_FORMATTER.format(it)
            }
        } ?: startText
        return "合并${startText}-${endText}记录"
    }

    companion object {
        /**
         * Month and day without leading zeros, then a 24-hour time, for example March 5 at 8:00
         * formats as "3.5 08:00".
         */
        private val TITLE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("M.d HH:mm")
    }
}
