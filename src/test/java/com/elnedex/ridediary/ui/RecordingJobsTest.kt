/*
 * Records rides through the view model with the platform location service under Robolectric. `fix`
 * delivers each GPS fix with its own clock and advances the main looper. A test must call
 * `startRecording` and wait for the recording flag before any fix is sent. The tests cover pause
 * and resume segments, text annotations, discarding, a missing location permission and the
 * voice-prompt setting. They also cover the draft left by a recording that never stopped, which
 * the view model turns into a saved ride or drops when it starts.
 */
package com.elnedex.ridediary.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.elnedex.ridediary.storage.LocalRideTrackStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest : VmJobsTest() {
    /**
     * The shadow of this manager is what `fix` uses to push locations to the recorder.
     */
    private val locationManager = app.getSystemService(LocationManager::class.java)!!
    /**
     * A fixed epoch in milliseconds that only `fix` advances, so fix times stay in order.
     */
    private var clock = 1_700_000_000_000L

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // Each fix is 30 s after the previous one; 0.0005° of latitude is about 55 m.
    private fun fix(lat: Double, lon: Double = 116.4) {
        clock += 30_000
        // The platform drops fixes that come sooner than the requested interval, so time moves on too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = clock; accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the location callback queued on the main looper, so the point is recorded before
        // the next call.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordPauseResumeStopSavesRideWithPointsAndAnnotation() {
        vm.startRecording()
        waitUntil("recording started") { vm.uiState.value.currentRecordingTrack?.isRecording == true }
        val id = vm.uiState.value.currentRecordingTrack!!.id
        // These are three points about 55 m apart; the annotation added next takes the position of
        // the last one, at 39.9010.
        fix(39.9000); fix(39.9005); fix(39.9010)
        vm.addLocalTrackTextAnnotation(id, "  加油站  ", null, null)
        vm.pauseRecording()
        // Pausing takes effect at once, with no wait.
        assertTrue(vm.uiState.value.currentRecordingTrack!!.isPaused)
        fix(39.9500) // ignored while paused
        vm.resumeRecording()
        fix(39.9020); fix(39.9025)
        vm.stopRecording()
        // Five points are saved: three before the pause and two after it. The fix sent while
        // paused is not among them.
        waitUntil("ride saved") { stored(id)?.points?.size == 5 }
        assertNull(vm.uiState.value.currentRecordingTrack)
        val saved = stored(id)!!
        assertEquals(listOf(false, false, false, true, false), saved.points.map { it.startsNewSegment })
        // The distance is about 55 + 55 + 55 ≈ 167 m. The 0.0010° jump across the pause (about 111
        // m) is not counted, because the fourth point starts a new segment. Counting it would give
        // about 278 m and fail the range.
        assertTrue(saved.totalDistanceMeters in 150.0..200.0)
        assertEquals(listOf("加油站"), saved.annotations.map { it.body })
        assertEquals(39.9010, saved.annotations.single().latitude, 1e-9)
    }

    @Test
    fun tooShortRideIsDiscarded() {
        vm.startRecording()
        waitUntil("recording started") { vm.uiState.value.currentRecordingTrack != null }
        val id = vm.uiState.value.currentRecordingTrack!!.id
        fix(39.9000)
        // This discards the recording after one fix, leaving no saved ride and no draft.
        vm.discardCurrentRecording()
        // Runs whatever cleanup the discard queued on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.uiState.value.currentRecordingTrack)
        assertTrue(vm.uiState.value.localTracks.none { it.id == id })
        assertNull(vm.localTrackStore.loadActiveDraft())
    }

    @Test
    fun startWithoutLocationPermissionAsksForIt() {
        // Overrides the permission granted in `grantLocation`, which runs before every test.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        vm.startRecording()
        waitUntil("permission message") { state.errorMessage == "需要定位权限后才能开始记录" }
        assertNull(state.currentRecordingTrack)
    }

    @Test
    fun interruptedDraftIsSavedAsFinishedRideAtStartAndShortOneDropped() {
        // The draft is written before `vm` is first touched, so the view model finds it at
        // startup. The `stored` call below creates the view model.
        LocalRideTrackStore(app).saveActiveDraft(ride("draft-1").copy(isRecording = true, endedAt = null))
        waitUntil("draft restored") { stored("draft-1")?.isRecording == false }
        assertTrue(state.interruptedRecordingMessage!!.startsWith("上一条骑行记录因 App 意外关闭"))
        waitUntil("draft cleared") { vm.localTrackStore.loadActiveDraft() == null }
        // The `endedAt` was cleared in the draft. The restored ride gets its last point's time
        // instead: the start plus 4 × 10 s = 40 s.
        assertEquals("2024-05-01T08:00:40Z", stored("draft-1")!!.endedAt)

        // A single-point paused draft is too short to keep. It is saved into the running view
        // model's store, so only a new view model will look at it.
        vm.localTrackStore.saveActiveDraft(ride("draft-2", count = 1).copy(isPaused = true))
        val second = RideDiaryViewModel(app)
        // The second view model clears the draft and reports it in `interruptedRecordingMessage`,
        // instead of saving a ride.
        waitUntil("short draft dropped") { second.uiState.value.interruptedRecordingMessage?.contains("草稿已自动清除") == true }
        assertNull(stored("draft-2"))
    }

    @Test
    fun voicePromptInterval() {
        vm.setRecordingVoicePromptIntervalMinutes(30)
        // The setting is stored as a Long and is readable at once, with no wait.
        assertEquals(30L, vm.uiState.value.recordingVoicePromptIntervalMinutes)
    }

}
