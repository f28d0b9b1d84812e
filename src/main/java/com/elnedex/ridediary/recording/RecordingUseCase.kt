/*
 * Coordinates a ride recording session by driving the track recorder, the voice prompt controller
 * and the local track store together, then reporting changes through the updateState callback. The
 * start and restore paths first check for a leftover active draft. An unfinished draft is resumed
 * into the recorder, while one already marked as neither recording nor paused is stored as a
 * finished track. Pause, resume and sync copy the recorder's current track and location into a
 * StateUpdate. Save paths write the track list before clearing the draft and calling onTrackSaved.
 */
package com.elnedex.ridediary.recording

import android.location.Location
import android.util.Log
import com.elnedex.ridediary.location.RecordingVoicePromptController
import com.elnedex.ridediary.location.RideTrackRecorder
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.storage.LocalRideTrackStore
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * updateState takes a block that sets fields on a StateUpdate receiver, so each call only assigns
 * the fields it names.
 */
class RecordingUseCase(
    private val recorder: RideTrackRecorder,
    private val voicePrompts: RecordingVoicePromptController,
    private val localTrackStore: LocalRideTrackStore,
    private val scope: CoroutineScope,
    private val onTrackSaved: (List<LocalRideTrack>) -> Unit,
    private val updateState: (StateUpdate.() -> Unit) -> Unit,
) {
    fun startRecording() {
        scope.launch {
            // The recorder receives either a draft that was still recording or paused, or null
            // when there was no draft or it was saved as finished. The recorder is restored before
            // startRecording runs, and the prompts start on the resulting track.
            restoreFinishedTrack { track ->
                recorder.restoreTrack(track)
                recorder.startRecording()
                val current = recorder.currentTrack()
                voicePrompts.start(current)
                updateState {
                    currentRecordingTrack = current
                    currentLocation = recorder.lastKnownLocation()
                }
            }
        }
    }

    fun pauseRecording() {
        // sync runs last, so the published track and location reflect the recorder after the
        // pause.
        recorder.pauseRecording(); voicePrompts.pause(); sync()
    }

    fun resumeRecording() {
        recorder.resumeRecording(); voicePrompts.resume(recorder.currentTrack()); sync()
    }

    fun setRecordingPowerSavingMode(enabled: Boolean) {
        recorder.setPowerSavingMode(enabled)
    }

    fun setRecordingVoicePromptIntervalMinutes(minutes: Long) {
        voicePrompts.setIntervalMinutes(minutes)
        updateState { recordingVoicePromptIntervalMinutes = minutes }
    }

    fun stopRecording() {
        // Stopping finishes the prompts and syncs the stopped track into state. Discarding instead
        // cancels the prompts and publishes a null track.
        recorder.stopRecording(); voicePrompts.finish(); localTrackStore.clearActiveDraft(); sync()
    }

    fun discardCurrentRecording() {
        recorder.stopRecording(); voicePrompts.cancel(); localTrackStore.clearActiveDraft()
        updateState { currentRecordingTrack = null }
    }

    fun dismissInterruptedRecordingMessage() {
        updateState { interruptedRecordingMessage = null }
    }

    fun appendAnnotation(body: String, latitude: Double?, longitude: Double?): Boolean {
        val track = recorder.currentTrack() ?: return false
        // Surrounding whitespace is removed and the text is capped at 80 characters. For example,
        // "  hi  " becomes "hi", and a body of only spaces returns false.
        val content = body.trim().take(80)
        if (content.isEmpty()) return false
        // Missing coordinates fall back to the last recorded point
        val lat = latitude ?: track.points.lastOrNull()?.latitude ?: return false
        val lon = longitude ?: track.points.lastOrNull()?.longitude ?: return false
        val annotation = LocalTrackAnnotation(
            id = UUID.randomUUID().toString(),
            trackId = track.id,
            body = content,
            latitude = lat,
            longitude = lon,
            createdAt = Instant.now().toString(),
        )
        recorder.appendAnnotation(annotation)
        return true
    }

    suspend fun restoreDraft(): LocalRideTrack? {
        // Only a draft that was mid-recording or paused is handled here. Any other draft makes
        // this return null without touching the store.
        val draft =
            localTrackStore.loadActiveDraft()?.takeIf { it.isRecording || it.isPaused } ?: return null
        // Drafts that are too short are discarded instead of being saved
        val valid =
            draft.points.size >= 2 && draft.totalDistanceMeters >= 100.0 && draft.durationSeconds >= 60.0

        val track = if (valid) {
            draft.copy(
                endedAt = draft.endedAt ?: draft.points.lastOrNull()?.timestamp ?: draft.startedAt,
                pointCount = draft.points.size,
                isRecording = false,
                isPaused = false,
            )
        } else {
            localTrackStore.clearActiveDraft()
            updateState { interruptedRecordingMessage = "上次记录数据不足（需≥2点、≥100米、≥60秒），草稿已自动清除" }
            return null
        }

        updateState { interruptedRecordingMessage = INTERRUPTED_RECORDING_MESSAGE }
        val tracks = localTrackStore.loadTracks()
        // Any stored track with the same id is removed and this track is appended at the end, so
        // repeated restores do not duplicate it.
        val finished = tracks.filterNot { it.id == track.id } + track
        try {
            localTrackStore.saveTracks(finished)
        } catch (e: Exception) {
            Log.e("RecordingUseCase", "restoreDraft saveTracks failed", e)
            // If the save fails, the track is still returned but the draft is not cleared and
            // onTrackSaved is not called.
            return track
        }
        try {
            localTrackStore.clearActiveDraft()
            onTrackSaved(finished)
        } catch (e: Exception) {
            Log.e("RecordingUseCase", "restoreDraft saveTracks failed", e)
        }
        return track
    }

    fun refreshVoicePromptStatus() {
        // The location's epoch-millisecond time becomes an Instant. With no known location, null
        // is passed.
        voicePrompts.updateLastPointTime(recorder.lastKnownLocation()?.let { Instant.ofEpochMilli(it.time) })
    }

    fun sync() {
        updateState {
            currentRecordingTrack = recorder.currentTrack()
            currentLocation = recorder.lastKnownLocation()
        }
    }

    fun hasLocationPermission() = recorder.hasLocationPermission()
    fun lastKnownLocation() = recorder.lastKnownLocation()
    fun release() {
        voicePrompts.release()
    }

    // Saves a leftover draft that is neither recording nor paused as a finished track;
    // otherwise hands the draft (or null) to onRestored
    private suspend fun restoreFinishedTrack(onRestored: (LocalRideTrack?) -> Unit) {
        val draft = localTrackStore.loadActiveDraft()
        val finished = draft?.takeIf { !it.isRecording && !it.isPaused }
        if (finished == null) {
            onRestored(draft); return
        }
        updateState { interruptedRecordingMessage = INTERRUPTED_RECORDING_MESSAGE }
        val finishedTrack = finished.copy(
            endedAt = finished.endedAt ?: finished.points.lastOrNull()?.timestamp ?: finished.startedAt,
            pointCount = finished.points.size,
            isRecording = false,
            isPaused = false,
        )
        // The save runs before the draft is cleared. No exception is caught here, so a failing
        // save ends the launched coroutine with the draft still stored and the recorder not
        // started.
        val tracks = localTrackStore.loadTracks()
        val updated = tracks.filterNot { it.id == finishedTrack.id } + finishedTrack
        localTrackStore.saveTracks(updated)
        localTrackStore.clearActiveDraft()
        onTrackSaved(updated)
        onRestored(null)
    }

    /**
     * All fields default to null. An update block sets only the fields it needs.
     */
    class StateUpdate {
        var errorMessage: String? = null
        var currentRecordingTrack: LocalRideTrack? = null
        var currentLocation: android.location.Location? = null
        var recordingVoicePromptIntervalMinutes: Long? = null
        var interruptedRecordingMessage: String? = null
    }

    companion object {
        private const val INTERRUPTED_RECORDING_MESSAGE =
            "上一条骑行记录因 App 意外关闭未能完整结束，已保存关闭前的轨迹。建议重新开始新的记录，后续可在路线列表页进行路线合并。"
    }
}
