/*
 * Speaks voice prompts during a ride recording through Android TextToSpeech. The lifecycle calls
 * set the active track state; start, restore, resume and setIntervalMinutes then rebuild a single
 * coroutine loop on the main dispatcher. That loop sleeps until the next whole interval since the
 * ride start, then speaks either an elapsed-minutes prompt or a signal-loss warning, depending on
 * how recently updateLastPointTime was fed. Messages requested before the engine is initialized
 * are held as one pending utterance. release ends everything by cancelling the scope and shutting
 * the engine down.
 */
package com.elnedex.ridediary.location

import android.content.Context
import android.speech.tts.TextToSpeech
import com.elnedex.ridediary.model.LocalRideTrack
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RecordingVoicePromptController(context: Context) {
    private var textToSpeech: TextToSpeech? = null
    private var isTextToSpeechReady = false
    /**
     * Holds only the latest message requested before initialization; a newer request overwrites an
     * older one.
     */
    private var pendingUtterance: String? = null
    private var scheduleJob: Job? = null
    /**
     * SupervisorJob keeps one failed loop from cancelling the scope, so later rebuilds can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var activeTrackId: String? = null
    private var startedAt: Instant? = null
    private var isPaused = false
    private var lastPointRecordedAt: Instant? = null
    /**
     * Stops start from repeating the announcement for a track it has already announced; restore
     * marks the track as announced without speaking.
     */
    private var announcedStartTrackId: String? = null
    private var intervalMinutes: Long = DEFAULT_INTERVAL_MINUTES

    init {
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            isTextToSpeechReady = status == TextToSpeech.SUCCESS
            if (!isTextToSpeechReady) return@TextToSpeech

            // The language is set only after a successful init, and then any held message is
            // flushed.
            textToSpeech?.language = Locale.SIMPLIFIED_CHINESE
            pendingUtterance?.let { utterance ->
                pendingUtterance = null
                speak(utterance)
            }
        }
    }

    fun setIntervalMinutes(minutes: Long) {
        // Unsupported values, such as 15, fall back to 10. A value of 0 is kept and turns prompts
        // off, because rebuildSchedule and speakIfEnabled both bail out on it.
        val normalizedMinutes = if (minutes in SUPPORTED_INTERVAL_MINUTES) minutes else DEFAULT_INTERVAL_MINUTES
        if (intervalMinutes == normalizedMinutes) return

        intervalMinutes = normalizedMinutes
        rebuildSchedule()
    }

    fun updateLastPointTime(timestamp: Instant?) {
        lastPointRecordedAt = timestamp
    }

    fun start(track: LocalRideTrack?) {
        if (track == null) return
        activeTrackId = track.id
        startedAt = parseStartedAt(track)
        isPaused = track.isPaused
        // Cleared, so the first check reports signal loss unless a point time arrives before then.
        lastPointRecordedAt = null

        if (!isPaused && announcedStartTrackId != track.id) {
            speakIfEnabled("骑行记录已开始")
            announcedStartTrackId = track.id
        }
        rebuildSchedule()
    }

    fun restore(track: LocalRideTrack?) {
        if (track == null) return
        activeTrackId = track.id
        startedAt = parseStartedAt(track)
        isPaused = track.isPaused
        lastPointRecordedAt = null
        announcedStartTrackId = track.id
        rebuildSchedule()
    }

    fun pause() {
        isPaused = true
        scheduleJob?.cancel()
        scheduleJob = null
        pendingUtterance = null
        textToSpeech?.stop()
    }

    fun resume(track: LocalRideTrack?) {
        if (track == null) return
        activeTrackId = track.id
        startedAt = parseStartedAt(track)
        isPaused = false
        rebuildSchedule()
    }

    fun finish() {
        scheduleJob?.cancel()
        scheduleJob = null
        // Speech is not stopped here, so the end message can still play; with an interval of 0
        // nothing is said.
        speakIfEnabled("骑行记录已结束")
        activeTrackId = null
        startedAt = null
        isPaused = false
        lastPointRecordedAt = null
    }

    fun cancel() {
        scheduleJob?.cancel()
        scheduleJob = null
        pendingUtterance = null
        textToSpeech?.stop()
        activeTrackId = null
        startedAt = null
        isPaused = false
        lastPointRecordedAt = null
    }

    fun release() {
        scheduleJob?.cancel()
        scope.cancel()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    private fun rebuildSchedule() {
        scheduleJob?.cancel()
        scheduleJob = null

        val trackId = activeTrackId
        val trackStartedAt = startedAt
        if (trackId == null || trackStartedAt == null || isPaused || intervalMinutes <= 0) {
            pendingUtterance = null
            textToSpeech?.stop()
            return
        }

        scheduleJob = scope.launch {
            while (isActive) {
                delay(millisecondsUntilNextPrompt())
                // State may have changed while the loop was suspended, so it is checked again
                // before speaking.
                if (activeTrackId == null || startedAt == null || isPaused || intervalMinutes <= 0) return@launch

                val currentStartedAt = startedAt ?: return@launch
                if (!isRecordingHealthy()) {
                    speakIfEnabled("定位信号可能已丢失，记录可能已中断")
                } else {
                    // Elapsed time is rounded down to whole minutes and floored at 1, so the
                    // prompt never says 0.
                    val activeMinutes = max(1L, Duration.between(currentStartedAt, Instant.now()).toMinutes())
                    speakIfEnabled("骑行记录已进行 $activeMinutes 分钟，请注意安全")
                }
            }
        }
    }

    // Aligns prompts to whole intervals counted from the ride start.
    private fun millisecondsUntilNextPrompt(): Long {
        // Example: with a 10-minute interval (600000 ms) and 25 minutes elapsed (1500000 ms), the
        // remainder is 300000 ms, so the result is 300000 ms. Exactly on a boundary, the full
        // interval is returned rather than 0.
        val intervalMillis = intervalMinutes * 60_000L
        val trackStartedAt = startedAt ?: return intervalMillis
        // A start time in the future is clamped to 0 elapsed.
        val elapsedMillis = max(Duration.between(trackStartedAt, Instant.now()).toMillis(), 0L)
        val elapsedInCurrentInterval = elapsedMillis % intervalMillis
        return intervalMillis - elapsedInCurrentInterval
    }

    private fun speakIfEnabled(message: String) {
        if (intervalMinutes <= 0) return
        speak(message)
    }

    private fun speak(message: String) {
        if (!isTextToSpeechReady) {
            pendingUtterance = message
            return
        }
        runCatching {
            // QUEUE_FLUSH cuts off whatever is still being spoken, and any exception from the
            // engine is swallowed.
            textToSpeech?.speak(message, TextToSpeech.QUEUE_FLUSH, null, PROMPT_UTTERANCE_ID)
        }
    }

    private fun isRecordingHealthy(): Boolean {
        val lastPointTime = lastPointRecordedAt ?: return false
        // Counts as healthy only if a point arrived within the last 60 seconds.
        return Duration.between(lastPointTime, Instant.now()).seconds <= 60
    }

    private fun parseStartedAt(track: LocalRideTrack): Instant? {
        // Yields null when parsing fails, and rebuildSchedule then builds no schedule.
        return runCatching { Instant.parse(track.startedAt) }.getOrNull()
    }

    companion object {
        const val DEFAULT_INTERVAL_MINUTES = 10L

        private const val PROMPT_UTTERANCE_ID = "ride-diary-prompt"
        /**
         * 0 is the value that disables prompts.
         */
        private val SUPPORTED_INTERVAL_MINUTES = setOf(0L, 10L, 30L)
    }
}
