/*
 * Exercises the record tab end to end under Robolectric. Permission is granted through the shadow
 * application, the screen is bound to the real view model, and GPS fixes pushed through
 * LocationFixes become recorded points. Stopping or discarding goes through a dialog whose button
 * must be held, which holdStopButton drives on a manually advanced compose clock. Tests wait on
 * view-model state rather than on the screen, because recording work finishes off the main thread.
 */
package com.elnedex.ridediary.ui.screens

import android.Manifest
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class RecordScreenTest : VmJobsTest() {
    /**
     * Order 0 registers the host activity before the order-1 compose rule tries to launch it.
     */
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val fixes = LocationFixes(app)
    /**
     * Counts calls to the permission-request callback; missingPermissionShowsHintAndAsks expects
     * exactly one.
     */
    private var permissionRequests = 0

    /** Holds the stop dialog's red button for 2.5 s; the dialog closes while it is still held. */
    private fun holdStopButton(label: String) {
        // With auto-advance off, time moves only through advanceTimeBy, so the press lasts exactly
        // 2500 ms, longer than the two seconds the label asks for.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("$label（长按2秒）").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(2_500)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    private fun startRecording(label: String = "开始记录") {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Refreshing after the grant lets the view model see the permission before the screen is
        // composed.
        vm.refreshLocationPermissionState()
        compose.showRecordScreen(vm) { permissionRequests++ }
        compose.onNodeWithText(label).performClick()
        waitUntil("recording started") { state.currentRecordingTrack?.isRecording == true }
    }

    @Test
    fun startPauseResumeAndStopByHolding() {
        startRecording()
        val id = state.currentRecordingTrack!!.id
        // Three fixes before the pause and two after the resume give the five points the saved
        // ride must hold.
        fixes.fix(39.9000); fixes.fix(39.9005); fixes.fix(39.9010)
        compose.onNodeWithText("暂停").performClick()
        waitUntil("paused") { state.currentRecordingTrack?.isPaused == true }
        compose.onNodeWithText("继续").performClick()
        waitUntil("resumed") { state.currentRecordingTrack?.isPaused == false }
        fixes.fix(39.9015); fixes.fix(39.9020)

        compose.onNodeWithText("结束").performClick()
        compose.onNodeWithText("结束记录").assertExists()
        holdStopButton("结束并保存")
        waitUntil("ride saved") { stored(id)?.points?.size == 5 }
        assertNull(state.currentRecordingTrack)
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    fun landscapePanelStopsTheRide() {
        startRecording("开始")
        compose.onNodeWithText("结束").performClick()
        compose.onNodeWithText("记录不足，直接丢弃？").assertExists()
    }

    @Test
    fun shortRideIsDiscardedByHolding() {
        startRecording()
        val id = state.currentRecordingTrack!!.id
        // With only a single fix recorded, stopping goes straight to the discard prompt instead of
        // the save dialog.
        fixes.fix(39.9000)
        compose.onNodeWithText("结束").performClick()
        compose.onNodeWithText("记录不足，直接丢弃？").assertExists()
        holdStopButton("不保存")
        waitUntil("ride discarded") { state.currentRecordingTrack == null }
        // Discarding must remove the ride both from the in-memory list and from storage.
        assertTrue(state.localTracks.none { it.id == id })
        assertNull(stored(id))
    }

    @Test
    fun missingPermissionShowsHintAndAsks() {
        compose.showRecordScreen(vm) { permissionRequests++ }
        compose.onNodeWithText("需要定位权限").assertExists()
        compose.onNodeWithText("授予定位权限").performClick()
        assertEquals(1, permissionRequests)
    }

    @Test
    fun textAnnotationWhileRecording() {
        startRecording()
        fixes.fix(39.9000)
        compose.onNodeWithText("标注地点").performSemanticsAction(SemanticsActions.OnClick)
        // The surrounding spaces check trimming: the wait below expects the stored body to be the
        // bare text.
        compose.onNode(hasSetTextAction()).performTextInput(" 加油站 ")
        compose.onNodeWithText("写入地图").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("annotation kept") { vm.currentRecordingTrack.value?.annotations?.map { it.body } == listOf("加油站") }
        compose.onNodeWithText("写入地图").assertDoesNotExist()
    }
}
