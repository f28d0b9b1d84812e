/*
 * Keeps the device's ride tracks and the member's cloud track list in step. It pages through the
 * cloud list, merges cloud upload progress into local tracks, downloads one cloud track into local
 * storage, deletes cloud copies and uploads local points in chunks. Public entry points check the
 * session predicates first and then launch work on the injected scope. Results leave only through
 * updateState, whose StateUpdate block sets just the fields that change, and through
 * LocalRideTrackStore writes. refreshCloudTracks and loadMoreCloudTracks share the paging state,
 * and every upload path, single or batched, goes through uploadTrackInQueue.
 */
package com.elnedex.ridediary.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.storage.LocalRideTrackStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collaborators are passed as lambdas, so tracks, the cloud list and session flags are read fresh
 * at each call rather than held here; updateState applies a StateUpdate block built by the caller.
 */
class CloudSyncUseCase(
    private val apiClient: RideDiaryApiClient,
    private val localTrackStore: LocalRideTrackStore,
    private val connectivityManager: ConnectivityManager,
    private val scope: CoroutineScope,
    private val isMemberSession: () -> Boolean,
    private val hasGuestSessionId: () -> Boolean,
    private val isTrackLocked: (LocalRideTrack) -> Boolean,
    private val pendingMigrationSession: () -> GuestSession?,
    private val readTracks: () -> List<LocalRideTrack>,
    private val readCloudTracks: () -> List<CloudTrackSummary>,
    private val updateState: (StateUpdate.() -> Unit) -> Unit,
    private val isAutoUploadEnabled: () -> Boolean = { false }
) {

    // Page size for cloud listing; a page with fewer entries than this marks the end of the list.
    private val CLOUD_PAGE_SIZE = 30
    // Set from the size of the last page fetched; loadMoreCloudTracks returns at once while it is
    // false.
    private var moreCloud = true
    // In-flight guard for loadMoreCloudTracks, set before launching and cleared at the end of the
    // coroutine, so a second call made meanwhile does nothing.
    private var isLoadingMoreCloud = false

    // Patch object: each field defaults to null, so a block names only what it changes. The
    // set-typed fields are transforms of the current set, such as { it + trackId }, so a block
    // adds or removes one id rather than replacing the whole set.
    class StateUpdate {
        var localTracks: List<LocalRideTrack>? = null
        var cloudTracks: List<CloudTrackSummary>? = null
        var currentGuestUserId: String? = null
        var currentGuestSessionId: String? = null
        var uploadingTrackIds: ((Set<String>) -> Set<String>)? = null
        var isUploadingAllTracks: Boolean? = null
        var uploadQueueCompletedCount: Int? = null
        var uploadQueueTotalCount: Int? = null
        var syncingCloudTrackIds: ((Set<String>) -> Set<String>)? = null
        var isRefreshingCloudTracks: Boolean? = null
        var isLoadingMoreCloudTracks: Boolean? = null
        var cloudHasMore: Boolean? = null
        var errorMessage: String? = null
    }

    // Lists the first cloud page and reconciles it into local tracks. The member check runs first,
    // then the session-id check; either failure only sets an error message and launches nothing.
    fun refreshCloudTracks() {
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式仅支持本地记录，登录会员后可使用云端同步" }
            return
        }
        if (!hasGuestSessionId()) {
            updateState { errorMessage = "请先在“我的”页面选择以游客模式使用，再查看云端记录" }
            return
        }
        scope.launch {
            updateState {
                isRefreshingCloudTracks = true
                errorMessage = null
            }
            // The session is paired with the page so onSuccess can stamp the user and session ids
            // onto merged tracks.
            runCatching {
                val session = apiClient.ensureGuestSession()
                session to apiClient.listMyTracks(session, limit = CLOUD_PAGE_SIZE, offset = 0)
            }.onSuccess { (session, cloudTracks) ->
                var updated = readTracks()
                android.util.Log.i("CloudSync", "refreshCloudTracks: readTracks.size=${updated.size}, cloudTracks.size=${cloudTracks.size}")
                val cloudIds = cloudTracks.map { it.id }.toSet()
                // 有上传记录但云端已不存在的轨迹：清除上次的上传错误
                updated = updated.map { track ->
                    if (!track.isRecording && track.id !in cloudIds) {
                        // Both branches build the same copy. A finished track missing from this
                        // page that has any uploaded points has its error cleared, while
                        // never-uploaded tracks and recording tracks keep theirs. cloudIds covers
                        // only the first CLOUD_PAGE_SIZE entries.
                        if (track.uploadedPointCount >= track.pointCount && track.pointCount > 0) {
                            // 曾经完整上传过
                            track.copy(lastUploadError = null)
                        } else if (track.uploadedPointCount > 0) {
                            // 部分上传过
                            track.copy(lastUploadError = null)
                        } else track
                    } else track
                }
                // For each cloud summary with a matching local id, progress never goes down: maxOf
                // keeps the larger count, so local 120 against cloud 100 stays 120. A stored
                // session id is kept, while the user id is overwritten with the current one.
                cloudTracks.forEach { cloud ->
                    val local = updated.find { it.id == cloud.id }
                    if (local != null) {
                        val merged = local.copy(
                            uploadedPointCount = maxOf(local.uploadedPointCount, cloud.pointCount),
                            lastUploadedAt = cloud.updatedAt,
                            lastUploadError = null,
                            uploadedByUserId = session.userId,
                            uploadedBySessionId = local.uploadedBySessionId ?: session.sessionId
                        )
                        // replaceTrack maps in place here, since local was found in updated.
                        updated = replaceTrack(updated, merged)
                    }
                }
                // Every local track is written back through updateTrackOnly, whether it changed or
                // not.
                updated.forEach { localTrackStore.updateTrackOnly(it) }
                // A full page of 30 sets moreCloud to true; a page of 29 sets it to false, which
                // stops loadMoreCloudTracks.
                moreCloud = cloudTracks.size >= CLOUD_PAGE_SIZE
                android.util.Log.i("CloudSync", "refreshCloudTracks saved: merged.size=${updated.size}, cloudTracks.size=${cloudTracks.size}, cloudHasMore=$moreCloud")
                updateState {
                    localTracks = updated
                    this.cloudTracks = cloudTracks
                    cloudHasMore = moreCloud
                    currentGuestUserId = session.userId
                    currentGuestSessionId = session.sessionId
                    isRefreshingCloudTracks = false
                }
            }.onFailure { error ->
                updateState {
                    // Only the refreshing flag and the error change; local tracks and the cloud
                    // list stay as they were.
                    isRefreshingCloudTracks = false
                    errorMessage = error.message ?: "云端轨迹刷新失败"
                }
            }
        }
    }

    // Appends the next cloud page. It checks the end-of-list flag, the two session predicates and
    // the in-flight flag in that order, and each returns silently without an error message.
    fun loadMoreCloudTracks() {
        if (!moreCloud) return
        if (!isMemberSession()) return
        if (!hasGuestSessionId()) return
        if (isLoadingMoreCloud) return
        isLoadingMoreCloud = true
        scope.launch {
            updateState {
                isLoadingMoreCloudTracks = true
                errorMessage = null
            }
            // The offset is the size of the list already shown, so 30 loaded entries make the next
            // request start at offset 30.
            val existingCloudTracks = readCloudTracks()
            val currentCount = existingCloudTracks.size
            runCatching {
                val session = apiClient.ensureGuestSession()
                apiClient.listMyTracks(session, limit = CLOUD_PAGE_SIZE, offset = currentCount)
            }.onSuccess { cloudTracks ->
                moreCloud = cloudTracks.size >= CLOUD_PAGE_SIZE
                // Unlike the refresh merge, this one leaves the uploadedBy ids untouched and saves
                // only the tracks that matched a cloud entry.
                val updated = readTracks().toMutableList()
                cloudTracks.forEach { cloud ->
                    val local = updated.find { it.id == cloud.id }
                    if (local != null) {
                        val merged = local.copy(
                            uploadedPointCount = maxOf(local.uploadedPointCount, cloud.pointCount),
                            lastUploadedAt = cloud.updatedAt,
                            lastUploadError = null
                        )
                        // indexOf finds local by equality, and local was taken from this same
                        // list.
                        updated[updated.indexOf(local)] = merged
                        localTrackStore.updateTrackOnly(merged)
                    }
                }
                updateState {
                    localTracks = updated
                    // distinctBy keeps the first occurrence, so an id present both in the shown
                    // list and in the new page keeps its existing summary.
                    this.cloudTracks = (existingCloudTracks + cloudTracks).distinctBy { it.id }
                    isLoadingMoreCloudTracks = false
                    cloudHasMore = moreCloud
                }
            }.onFailure { error ->
                updateState {
                    isLoadingMoreCloudTracks = false
                    errorMessage = error.message ?: "加载更多失败"
                }
            }
            // Reached after either branch, because runCatching turns the thrown error into a
            // failure result.
            isLoadingMoreCloud = false
        }
    }

    // Downloads one cloud track's detail and inserts it as a local track. It is refused when the
    // id already exists locally, so this path only adds tracks.
    fun syncCloudTrackToLocal(trackId: String) {
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式仅支持本地记录，登录会员后可使用云端同步" }
            return
        }
        if (!hasGuestSessionId()) {
            updateState { errorMessage = "请先在“我的”页面选择以游客模式使用，再同步云端记录" }
            return
        }
        val currentTracks = readTracks()
        if (currentTracks.any { it.id == trackId }) {
            updateState { errorMessage = "本机已有此云端备份，无需重复下载" }
            return
        }
        scope.launch {
            updateState {
                syncingCloudTrackIds = { it + trackId }
                errorMessage = null
            }
            runCatching {
                val detail = apiClient.getMyTrackDetail(trackId)
                // Re-read after the network call. If a local copy exists by then, its non-blank
                // subtitle and routeDetail, non-empty tags, isShared and isDownloaded win over
                // cloud values. Annotations prefer the cloud list unless that list is empty.
                val currentLocal = readTracks().find { it.id == detail.track.id }
                // pointCount and uploadedPointCount both equal the downloaded point count, so
                // uploadAllPendingInQueue finds nothing left to upload for this track.
                val newTrack = LocalRideTrack(
                    id = detail.track.id,
                    title = detail.track.title,
                    subtitle = currentLocal?.subtitle?.takeIf { it.isNotBlank() }
                        ?: detail.track.subtitle
                        ?: "请把这里改成起点途经点终点及路线的介绍信息作为标题和搜索词",
                    routeDetail = currentLocal?.routeDetail?.takeIf { it.isNotBlank() } ?: detail.track.routeDetail.orEmpty(),
                    startedAt = detail.track.startedAt,
                    endedAt = detail.track.endedAt ?: detail.track.updatedAt,
                    durationSeconds = detail.track.durationSeconds,
                    totalDistanceMeters = detail.track.totalDistanceMeters,
                    pointCount = detail.points.size,
                    points = detail.points,
                    tags = currentLocal?.tags?.takeIf { it.isNotEmpty() } ?: detail.track.tags,
                    isDownloaded = currentLocal?.isDownloaded ?: false,
                    uploadedPointCount = detail.points.size,
                    lastUploadedAt = detail.track.updatedAt,
                    lastUploadError = null,
                    uploadedByUserId = apiClient.loadValidGuestSession()?.userId,
                    uploadedBySessionId = null,
                    isShared = currentLocal?.isShared ?: detail.track.isPublished,
                    annotations = detail.annotations.ifEmpty { currentLocal?.annotations.orEmpty() },
                    annotationsEnabled = detail.annotationsEnabled,
                    syncedAt = System.currentTimeMillis()
                )
                android.util.Log.i("CloudSync", "syncCloudTrackToLocal: track.id=${newTrack.id}, title=${newTrack.title}, points.size=${newTrack.points.size}, pointCount=${newTrack.pointCount}")
                val currentTracks = readTracks()
                android.util.Log.i("CloudSync", "syncCloudTrackToLocal: readTracks.size=${currentTracks.size}, currentTracks.ids=${currentTracks.map { it.id }}")
                // replaceTrack appends the track when its id is absent.
                val updated = replaceTrack(currentTracks, newTrack)
                android.util.Log.i("CloudSync", "syncCloudTrackToLocal: updated.size=${updated.size}")
                // saveTracks writes the whole list, where other paths use updateTrackOnly for a
                // single track.
                localTrackStore.saveTracks(updated)
                updated
            }.onSuccess { updated ->
                val savedTrack = updated.find { it.id == trackId }
                android.util.Log.i("CloudSync", "syncCloudTrackToLocal success: trackId=$trackId, title=${savedTrack?.title}, localTracks.size=${updated.size}")
                updateState {
                    localTracks = updated
                    syncingCloudTrackIds = { it - trackId }
                }
            }.onFailure { error ->
                android.util.Log.e("CloudSync", "syncCloudTrackToLocal failed: ${error.message}", error)
                updateState {
                    // The id leaves the syncing set on failure as well as on success.
                    syncingCloudTrackIds = { it - trackId }
                    errorMessage = error.message ?: "云端同步失败"
                }
            }
        }
    }

    /**
     * Deletes the cloud backups one by one; the ones deleted leave the cloud list even when a
     * later one fails. Local copies stay on the device.
     */
    suspend fun deleteCloudTracks(trackIds: Set<String>) {
        // Only the member check runs here; there is no session-id check, and the work runs in the
        // caller's coroutine rather than on scope.
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式仅支持本地记录，登录会员后可使用云端同步" }
            return
        }
        // Holds the ids acknowledged before the first throw. forEach stops at that throw, so later
        // ids are not attempted.
        val deleted = mutableSetOf<String>()
        val failure = runCatching {
            trackIds.forEach { id ->
                apiClient.deleteTrack(id)
                deleted += id
            }
        }.exceptionOrNull()
        updateState {
            // The cloud list is re-read and filtered, so failed and unattempted ids stay in it.
            // For {a, b, c} where b fails, only a is removed.
            cloudTracks = readCloudTracks().filterNot { it.id in deleted }
            errorMessage = failure?.let { it.message ?: "云端轨迹删除失败" }
        }
    }

    // Checks the session and, for a track found locally, its ownership lock before launching. An
    // id with no full track in the store makes uploadTrackInQueue return false.
    fun uploadTrack(trackId: String) {
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式仅支持本地记录，登录会员后可上传路线" }
            return
        }
        if (!hasGuestSessionId()) {
            updateState { errorMessage = "请先在“我的”页面选择以游客模式使用，再上传路线" }
            return
        }
        val target = readTracks().find { it.id == trackId }
        if (target != null && isTrackLocked(target)) {
            updateState { errorMessage = "该路线属于其他会员账号，不能上传到当前账号云端" }
            return
        }
        scope.launch {
            uploadTrackInQueue(trackId)
        }
    }

    // Suspends until the whole pending queue finishes, with no session checks and no failure
    // summary.
    suspend fun uploadAllPendingBlocking() {
        uploadAllPendingInQueue(showFailureSummary = false)
    }

    fun uploadAllPendingTracks() {
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式仅支持本地记录，登录会员后可上传路线" }
            return
        }
        if (!hasGuestSessionId()) {
            updateState { errorMessage = "请先在“我的”页面选择以游客模式使用，再上传路线" }
            return
        }
        scope.launch {
            uploadAllPendingInQueue(showFailureSummary = true)
        }
    }

    // Skips uploadTrack's session and lock pre-checks; uploadTrackInQueue still rejects downloaded
    // and locked tracks.
    suspend fun uploadSingleBlocking(trackId: String): Boolean {
        return uploadTrackInQueue(trackId)
    }

    // Background path: it returns when auto upload is off, the network isn't validated, no valid
    // session loads, the role isn't "member" or a migration session is pending.
    fun triggerAutomaticUploadIfOnline() {
        if (!isAutoUploadEnabled()) return
        scope.launch {
            if (!hasUsableNetwork() || apiClient.loadValidGuestSession() == null) return@launch
            // The role is read from a second load of the session.
            val session = apiClient.loadValidGuestSession()
            if (session?.role != "member" || pendingMigrationSession() != null) return@launch
            uploadAllPendingInQueue(showFailureSummary = false)
        }
    }

    // Both INTERNET and VALIDATED must be present on the active network, so a connected network
    // that has not passed validation counts as offline.
    private fun hasUsableNetwork(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // The queue skips downloaded, recording, locked and fully uploaded tracks. A track with zero
    // points is skipped too, since 0 < 0 is false.
    private suspend fun uploadAllPendingInQueue(showFailureSummary: Boolean) {
        val queue = readTracks()
            .filter { track ->
                !track.isDownloaded && !track.isRecording && !isTrackLocked(track) &&
                    track.uploadedPointCount < track.pointCount
            }
            .map { it.id }
        // An empty queue returns before any state change, so isUploadingAllTracks is not set.
        if (queue.isEmpty()) return
        updateState {
            isUploadingAllTracks = true
            uploadQueueCompletedCount = 0
            uploadQueueTotalCount = queue.size
            errorMessage = null
        }
        var failedCount = 0
        // Tracks upload one at a time, and the completed count advances on failure too: with three
        // tracks and the second failing, the batch ends at 3/3 with failedCount 1.
        queue.forEachIndexed { index, trackId ->
            val uploaded = uploadTrackInQueue(trackId)
            if (!uploaded) failedCount += 1
            updateState { uploadQueueCompletedCount = index + 1 }
        }
        updateState {
            isUploadingAllTracks = false
            // Automatic and blocking callers pass false, so the per-track error set by
            // uploadTrackInQueue is cleared here.
            errorMessage = if (failedCount == 0 || !showFailureSummary) null else "批量上传完成，其中 $failedCount 条失败，请查看对应记录后重试"
        }
    }

    // Returns true only when creation, every chunk, the detail fetch and the list fetch all
    // succeed. It loads the full track, may give conflicting merged points new ids, and rejects
    // downloaded or locked tracks before any network call.
    private suspend fun uploadTrackInQueue(trackId: String): Boolean {
        val rawTrack = localTrackStore.loadFullTrack(trackId) ?: return false
        val prepared = prepareMergedTrackForUpload(rawTrack)
        // Reference inequality shows that prepareMergedTrackForUpload made a copy. Only then is
        // the full list saved, so the new point ids are stored before the upload starts.
        val target = if (prepared !== rawTrack) {
            saveAndUpdate(prepared)
            prepared
        } else {
            rawTrack
        }
        if (target.isDownloaded) {
            updateState { errorMessage = "已下载路线不能上传到自己的云端" }
            return false
        }
        if (isTrackLocked(target)) {
            updateState { errorMessage = "该路线属于其他会员账号，不能上传到当前账号云端" }
            return false
        }
        updateState {
            uploadingTrackIds = { it + trackId }
            errorMessage = null
        }
        var updated = target
        return runCatching {
            val session = apiClient.ensureGuestSession()
            // createCloudTrack is called on every attempt, including attempts that resume a
            // partial upload.
            apiClient.createCloudTrack(target, session)
            // Resume point: with pointCount 450 and uploadedPointCount 200, the remaining 250
            // points go as chunks of 200 and 50 at offsets 200 and 400. Progress becomes 400, then
            // min(450, 600) = 450.
            val startIndex = target.uploadedPointCount.coerceIn(0, target.pointCount)
            target.points.drop(startIndex).chunked(200).forEachIndexed { chunkIndex, chunk ->
                apiClient.uploadTrackPoints(target.id, chunk, startIndex + chunkIndex * 200, session)
                updated = updated.copy(
                    uploadedPointCount = minOf(target.pointCount, startIndex + (chunkIndex + 1) * 200),
                    lastUploadedAt = Instant.now().toString(),
                    lastUploadError = null,
                    uploadedByUserId = session.userId,
                    uploadedBySessionId = session.sessionId
                )
                // Saving after each chunk means a later failure keeps the confirmed progress, so
                // the next attempt resumes there.
                saveMetadata(updated)
            }
            val detail = apiClient.getMyTrackDetail(target.id, session)
            val cloudTracks = apiClient.listMyTracks(session)
            // The final count comes from the server's point list and replaces the value computed
            // from chunks.
            updated = updated.copy(
                uploadedPointCount = detail.points.size,
                lastUploadedAt = detail.track.updatedAt.ifBlank { Instant.now().toString() },
                uploadedByUserId = session.userId,
                uploadedBySessionId = session.sessionId,
                syncedAt = System.currentTimeMillis(),
                lastUploadError = null
            )
            saveMetadata(updated)
            updateState {
                uploadingTrackIds = { it - trackId }
                this.cloudTracks = cloudTracks
                currentGuestUserId = session.userId
                currentGuestSessionId = session.sessionId
            }
        }.fold(
            onSuccess = {
                true
            },
            onFailure = { error ->
                val current = readTracks().find { it.id == trackId } ?: target
                val nextCount = updated.uploadedPointCount.coerceIn(0, target.pointCount)
                val failed = current.copy(
                    uploadedPointCount = nextCount,
                    lastUploadError = error.message ?: "上传失败"
                )
                saveMetadata(failed)
                updateState {
                    // Reached after the latest local record was saved with progress from the last
                    // confirmed chunk and the error text, so the id leaves the uploading set on
                    // both paths.
                    uploadingTrackIds = { it - trackId }
                    errorMessage = error.message ?: "上传失败"
                }
                false
            }
        )
    }

    // 合并轨迹因点已属于其他轨迹而上传失败时，为未上传的点生成新 ID
    private fun prepareMergedTrackForUpload(track: LocalRideTrack): LocalRideTrack {
        val error = track.lastUploadError.orEmpty()
        // The conflict is detected only by this text appearing in the stored error, ignoring case.
        val hasConflict = error.contains("already belongs to another track", ignoreCase = true)
        // Returns the same instance unless the title has the prefix, the error matches and points
        // remain; uploadTrackInQueue relies on that identity.
        if (!track.title.startsWith("合并") || !hasConflict || track.uploadedPointCount >= track.pointCount) return track
        val startIndex = track.uploadedPointCount.coerceIn(0, track.pointCount)
        // Only points from startIndex on get fresh random UUIDs; with uploadedPointCount 100,
        // points 0 to 99 keep their ids.
        val points = track.points.mapIndexed { index, point ->
            if (index >= startIndex) {
                point.copy(id = java.util.UUID.randomUUID().toString())
            } else {
                point
            }
        }
        // Clearing the error means a second call returns the track unchanged.
        return track.copy(
            points = points,
            lastUploadError = null
        )
    }

    // Stores one track, then republishes the list with it replaced; this depends on readTracks
    // giving the current list.
    private suspend fun saveMetadata(track: LocalRideTrack) {
        localTrackStore.updateTrackOnly(track)
        updateState { localTracks = replaceTrack(readTracks(), track) }
    }

    // Writes the whole list; it is used when the points themselves changed.
    private suspend fun saveAndUpdate(track: LocalRideTrack) {
        val updated = replaceTrack(readTracks(), track)
        localTrackStore.saveTracks(updated)
        updateState { localTracks = updated }
    }

    // Replaces by id and keeps position, or appends at the end when the id is absent; if an id
    // appears more than once, every copy is replaced.
    private fun replaceTrack(tracks: List<LocalRideTrack>, track: LocalRideTrack): List<LocalRideTrack> {
        return if (tracks.any { it.id == track.id }) {
            tracks.map { current -> if (current.id == track.id) track else current }
        } else {
            tracks + track
        }
    }
}
