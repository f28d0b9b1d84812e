/*
 * Shared helpers for the screen tests. They count visible text nodes, register a host activity for
 * the compose rule, compose the record tab against the real view model, and feed timed GPS fixes
 * through Robolectric's location manager. Before each fix, LocationFixes advances both its own fix
 * time and the main looper's clock. Afterwards it drains the looper, so listeners have received
 * the fix when fix returns.
 */
package com.elnedex.ridediary.ui.screens

import android.app.Application
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.ui.RideDiaryViewModel
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** How many nodes show [text] right now; lets waitUntil poll for text that appears after work off the main thread. */
internal fun ComposeContentTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false): Int =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

/**
 * The app's manifest declares no host activity for bare composables; this registers ComponentActivity with
 * Robolectric's package manager so the compose rule (ordered after this one) can launch it.
 */
class HostActivityRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/** The record tab as the shell shows it, bound to the real view model. */
internal fun ComposeContentTestRule.showRecordScreen(vm: RideDiaryViewModel, onRequestPermission: () -> Unit = {}) = setContent {
    val ui by vm.uiState.collectAsState()
    // The recording track is collected separately from uiState, and an annotation is added only
    // while a track exists; with none, the text is dropped.
    val track by vm.currentRecordingTrack.collectAsState()
    RecordScreen(
        uiState = ui, track = track,
        onRefreshLocation = vm::refreshLocationPermissionState,
        onRequestPermission = onRequestPermission, onOpenSettings = {},
        onStartRecording = vm::startRecording, onPauseRecording = vm::pauseRecording,
        onResumeRecording = vm::resumeRecording, onStopRecording = vm::stopRecording,
        onDiscardRecording = vm::discardCurrentRecording,
        onVoicePromptIntervalChanged = vm::setRecordingVoicePromptIntervalMinutes,
        onAddTextAnnotation = { text, lat, lon -> track?.let { vm.addLocalTrackTextAnnotation(it.id, text, lat, lon) } },
    )
}

/** GPS fixes through Robolectric's LocationManager, each 30 s after the last (the platform drops sooner ones). */
internal class LocationFixes(app: Application) {
    private val manager = app.getSystemService(LocationManager::class.java)!!
    /**
     * Starting wall-clock time for fixes, in epoch milliseconds; each fix moves it on by 30 s.
     */
    private var clock = 1_700_000_000_000L

    fun fix(lat: Double, lon: Double = 116.4) {
        clock += 30_000
        // Idling the main looper for 30 s moves the system clock, so the elapsed-realtime stamp
        // read below grows in step with clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = clock; accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the queued location callbacks now, so their state updates have begun by the time
        // fix returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
