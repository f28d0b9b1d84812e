/*
 * Checks RouteFollowScreen with its follow flags and location held in test-owned Compose state,
 * the way the shell owns them, while recording comes from the real view model. Setting
 * location.value recomposes the screen, so deviation status is checked by moving the rider. The
 * navigation test reads the launched intent from the shadow application. The start-follow test
 * confirms that the screen's callbacks set both flags and start a recording.
 */
package com.elnedex.ridediary.ui.screens

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.waitUntil
import org.junit.Assert.assertEquals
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
@Config(qualifiers = "w400dp-h900dp")
class RouteFollowScreenTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * These are Compose state rather than plain fields, so setting a value from the test
     * recomposes the screen.
     */
    private val started = mutableStateOf(false)
    private val tracking = mutableStateOf(false)
    private val location = mutableStateOf<Location?>(null)

    /**
     * Builds a GPS-provider fix at the given position with a fixed 5 m accuracy.
     */
    private fun at(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f }

    /** A local ride followed as the shell shows it: follow flags held by the shell, recording state from the view model. */
    private fun follow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        vm.refreshLocationPermissionState()
        val track = ride("follow-1")
        compose.setContent {
            val ui by vm.uiState.collectAsState()
            // A paused ride still counts as recording; only no track, or one neither recording nor
            // paused, reads as idle.
            val recording = ui.currentRecordingTrack
            RouteFollowScreen(
                track = track, hasStartedFollow = started.value,
                isCurrentlyRecording = recording != null && (recording.isRecording || recording.isPaused),
                isFollowing = tracking.value, showMetrics = ui.hasLocationPermission, isHeadingUp = false, keepScreenOn = false,
                currentLocation = location.value,
                onSetHasStartedFollow = { started.value = it }, onSetIsTracking = { tracking.value = it },
                onSetIsHeadingUp = {}, onSetKeepScreenOn = {}, onBack = {},
                onStartRecording = vm::startRecording, onRequestPermission = {}, onOpenSettings = {},
            )
        }
    }

    @Test
    fun deviationStateFollowsTheLocation() {
        follow()
        location.value = at(30.272, 120.15)
        compose.onNodeWithText("在路线上", substring = true).assertExists()
        // Only longitude changes, by 0.004°, which at latitude 30.27° is roughly 0.004 × 111 320 m
        // × cos 30.27° ≈ 385 m.
        location.value = at(30.272, 120.154) // about 385 m east of the route
        compose.onNodeWithText("已偏离路线", substring = true).assertExists()
    }

    @Test
    fun navigationToTheStartIsHandedToTheChosenApp() {
        follow()
        compose.onNodeWithContentDescription("导航").performClick()
        // Limits the match to nodes inside a dialog, so the tap hits the dialog's option and not
        // another node with the same label.
        compose.onNode(hasText("绿点") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("百度地图").performClick()
        compose.onNodeWithText("导航到绿点").assertExists()
        compose.onNodeWithText("仅导航").performClick()
        // The hand-off shows up as the next activity started through the shadow application; its
        // package and URI scheme must match the chosen app.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.baidu.BaiduMap", intent.`package`)
        assertTrue(intent.data.toString().startsWith("baidumap://map/marker?location="))
    }

    @Test
    fun startFollowingWithRecording() {
        follow()
        location.value = at(30.27, 120.15)
        compose.onNodeWithText("开始跟随").performClick()
        compose.onNodeWithText("记录并跟随").performClick()
        waitUntil("recording started") { state.currentRecordingTrack?.isRecording == true }
        // Both flags change only through the screen's callbacks, so this checks that the screen
        // raised them itself.
        assertTrue(started.value && tracking.value)
        compose.onNodeWithText("暂停").assertExists()
    }
}
