/*
 * Puts one ride through upload, local deletion and a cloud refresh on the view model. It then
 * composes the cloud backup dialog with its restore, auto-upload and paging callbacks bound to
 * that same view model. Through the screen it checks that restore brings the ride back with all
 * its points and that the switch flips the auto-upload flag both ways. The host rule runs before
 * the compose rule because of their orders 0 and 1.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudBackupTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun cloudBackupListRestoreAndCloudBackupSwitch() {
        saveRides(ride("cb-1"))
        loginMember("13700000101")
        waitUntil("rides loaded") { state.localTracks.any { it.id == "cb-1" } }
        vm.uploadTrack("cb-1")
        // The ride saved above has five points. The wait also needs the uploading set to be empty,
        // so the upload job has ended and has not merely written its count.
        waitUntil("uploaded") { stored("cb-1")?.uploadedPointCount == 5 && state.uploadingTrackIds.isEmpty() }
        // The local copy is removed first, so the only way the ride returns to the device is the
        // restore button, and the point count checked below must come from the cloud copy.
        vm.deleteLocalTracks(setOf("cb-1"))
        vm.refreshCloudTracks()
        waitUntil("cloud list") { !state.isRefreshingCloudTracks && state.cloudTracks.any { it.id == "cb-1" } }
        compose.setContent {
            val uiState by vm.uiState.collectAsState()
            CloudBackupRecordsDialog(uiState, {}, vm::syncCloudTrackToLocal, vm::setAutoUploadEnabled, vm::loadMoreCloudTracks)
        }
        compose.onNodeWithText("共 1 条云端记录").assertExists()
        compose.onNodeWithText("恢复到本机").performClick()
        // This waits on the compose clock, not the view model: the label appears only after
        // restore has finished and the dialog has recomposed.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("已在本机") == 1 }
        assertEquals(5, state.localTracks.single { it.id == "cb-1" }.pointCount)

        // The switch turns automatic cloud backup off and back on.
        assertTrue(state.autoUploadEnabled)
        compose.onNode(isToggleable()).assertIsOn().performClick()
        // The flag is read straight after the click with no wait, so this relies on
        // setAutoUploadEnabled updating the state before compose goes idle.
        assertEquals(false, state.autoUploadEnabled)
        compose.onNode(isToggleable()).assertIsOff().performClick()
        assertTrue(state.autoUploadEnabled)
    }
}
