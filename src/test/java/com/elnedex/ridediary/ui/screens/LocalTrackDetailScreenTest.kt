/*
 * Composes the local ride detail screen for one saved ride, with each callback bound to the view
 * model for that ride's id. The tests cover editing, upload and publishing with privacy trims,
 * unpublishing, GPX export, and starting the route animation. Each edit goes through the screen
 * and is confirmed from the stored ride, so it passes only once the change has been persisted, not
 * merely shown. The export and animation test runs the system document picker through
 * Robolectric's activity shadow and registers a shadow video encoder so that generation can start
 * on the host.
 */
package com.elnedex.ridediary.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.map.animation.AnimationGenerationManager
import com.elnedex.ridediary.ui.waitUntil
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec

/** The local ride detail as the shell shows it, with the view model's own actions behind its callbacks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalTrackDetailScreenTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The ride is looked up by id on every recomposition, so edits saved by the view model appear
     * at once; first() throws if the ride leaves the state.
     */
    private fun showDetail(id: String) = compose.setContent {
        val uiState by vm.uiState.collectAsState()
        val track = uiState.localTracks.first { it.id == id }
        LocalTrackDetailScreen(
            track = track,
            isLoggedIn = uiState.currentSessionRole == "member",
            isLockedForOtherMember = false,
            isUploading = id in uiState.uploadingTrackIds,
            statusMessage = null,
            message = uiState.sharePublishFailure?.takeIf { it.trackId == id }?.message,
            trackTagGroups = uiState.trackTagGroups,
            isRemoteUploaded = false,
            isPublished = track.isShared || id in uiState.publishedLocalTrackIds,
            isPublishing = id in uiState.publishingTrackIds,
            publishedTrack = uiState.tracks.firstOrNull { it.id == id },
            onBack = {},
            onUpload = { vm.uploadTrack(id) },
            onOpenMap = {},
            onOpenRouteFollow = {},
            onUpdateSubtitle = { vm.updateLocalTrackSubtitle(id, it) },
            onUpdateRouteDetail = {},
            onUpdateTags = { vm.updateLocalTrackTags(id, it) },
            onPublish = { start, end, source -> vm.publishLocalTrack(id, start, end, source) },
            onUnpublish = { vm.unpublishLocalTrack(id) },
            onDismissShareFailure = { vm.dismissSharePublishFailure(id) },
            onUpdateAnnotation = { annotationId, note -> vm.updateLocalAnnotation(id, annotationId, note) },
            onDeleteAnnotation = { vm.deleteLocalAnnotation(id, it) },
            currentUserId = uiState.currentGuestUserId,
        )
    }

    /**
     * Uses substring matching, so labels with extra text around them are still found, unlike the
     * exact matches used when clicking.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun editDescriptionTagsAndAnnotations() {
        // Adds one annotation to ride e1; the list shows it numbered as the first annotation.
        val note = LocalTrackAnnotation("n1", "e1", "加油站", 30.271, 120.15, "2024-05-01T08:00:10Z")
        saveRides(ride("e1").copy(annotations = listOf(note)))
        // Tags are refreshed explicitly because the picker needs the groups, and the test picks
        // the first tag of the first group.
        vm.refreshTrackTags(true)
        waitUntil("ride and tags loaded") { state.localTracks.any { it.id == "e1" } && state.trackTagGroups.isNotEmpty() }
        val tag = state.trackTagGroups.first().tags.first()
        showDetail("e1")

        scrollTo("编辑路线描述")
        compose.onNodeWithText("编辑路线描述").performClick()
        // The edit field is matched inside the dialog, so no field on the detail screen behind it
        // is typed into.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("断桥-苏堤-雷峰塔")
        dialogButton("保存").performClick()
        waitUntil("subtitle saved") { stored("e1")?.subtitle == "断桥-苏堤-雷峰塔" }

        scrollTo("选择标签")
        compose.onNodeWithText("选择标签").performClick()
        scrollTo(tag)
        // The tag is matched as the selectable node with that text, and the wait then checks that
        // the stored ride carries it.
        compose.onNode(hasText(tag) and androidx.compose.ui.test.isSelectable()).performClick()
        waitUntil("tag saved") { stored("e1")?.tags?.contains(tag) == true }

        scrollTo("1. 加油站")
        compose.onNodeWithText("编辑").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("加油站（24小时）")
        dialogButton("保存").performClick()
        waitUntil("annotation edited") { stored("e1")?.annotations?.singleOrNull()?.body == "加油站（24小时）" }
        compose.onNodeWithText("删除").performClick()
        dialogButton("确认删除").performClick()
        // Deletion asks for confirmation, and the stored ride is checked to end with no
        // annotations.
        waitUntil("annotation deleted") { stored("e1")?.annotations?.isEmpty() == true }
    }

    @Test
    fun uploadPublishWithPrivacyTrimsAndSourceThenUnpublish() {
        // 60 points about 111 m apart: 6.5 km, enough to share and to keep points after the trims.
        saveRides(ride("p1", 60))
        loginMember("13700000301")
        waitUntil("ride loaded") { state.localTracks.any { it.id == "p1" } }
        showDetail("p1")

        // Two nodes carry this label, and the second is the one clicked after it is scrolled into
        // view.
        compose.onAllNodesWithText("上传轨迹点")[1].performScrollTo().performClick()
        // All 60 points are uploaded, and the uploading set must also be empty before publishing.
        waitUntil("uploaded") { stored("p1")?.uploadedPointCount == 60 && state.uploadingTrackIds.isEmpty() }

        scrollTo("设置隐藏距离（可选）")
        compose.onNodeWithText("设置隐藏距离（可选）").performClick()
        // The distance options appear twice, once per end of the ride. Index 0 of 500米 sets the
        // start trim and index 1 of 1公里 the end trim, which the published ride later reports as
        // 500 and 1000 metres.
        compose.onAllNodesWithText("500米")[0].performScrollTo().performClick()
        compose.onAllNodesWithText("1公里")[1].performScrollTo().performClick()
        scrollTo("路线来源")
        compose.onNodeWithText("自己骑行记录").performClick()
        // Switching the source to GPX import shows a rights notice, and the ride is later
        // published with source gpx_import.
        compose.onNodeWithText("GPX导入").performClick()
        compose.onNodeWithText("请确保对导入路线拥有合法权利", substring = true).assertExists()

        scrollTo("分享路线给其他摩友下载和跟随")
        compose.onNodeWithText("分享路线给其他摩友下载和跟随").performClick()
        waitUntil("published") { state.localTracks.single { it.id == "p1" }.isShared && state.publishingTrackIds.isEmpty() }
        // Forcing a discover refresh pulls in the published copy, whose trim and source fields are
        // checked below.
        vm.refreshTracks(true)
        waitUntil("in discover") { state.tracks.any { it.id == "p1" } }
        val published = state.tracks.single { it.id == "p1" }
        assertEquals(500 to 1000, published.privacyTrimStartMeters to published.privacyTrimEndMeters)
        assertEquals("gpx_import", published.source)

        scrollTo("分享开关")
        // The share switch is the only toggleable node on screen, and turning it off starts the
        // unpublish that the wait then tracks.
        compose.onNode(isToggleable()).performClick()
        waitUntil("unpublished") { !state.localTracks.single { it.id == "p1" }.isShared && state.unpublishingTrackIds.isEmpty() }
    }

    @Test
    fun exportGpxAndStartTheRouteAnimation() {
        saveRides(ride("x1", title = "导出测试"))
        waitUntil("ride loaded") { state.localTracks.any { it.id == "x1" } }
        val uri = Uri.parse("content://exports/x1.gpx")
        val written = ByteArrayOutputStream()
        // The shadow resolver captures whatever the export writes to this uri in written.
        shadowOf(app.contentResolver).registerOutputStream(uri, written)
        showDetail("x1")

        compose.onNodeWithText("导出 GPX").performClick()
        dialogButton("选择保存位置").performClick()
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The create-document result hands back the uri registered above, so the GPX export writes
        // into written.
        compose.runOnUiThread { activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
        val gpx = written.toString(Charsets.UTF_8.name())
        // The ride saved here has five points, so splitting the file on the point tag gives six
        // parts.
        assertTrue(gpx.contains("<gpx") && gpx.contains("导出测试") && gpx.split("<trkpt").size == 6)

        // The animation starts with its progress dialog; cancelling drops the run's state. The host has no
        // H.264 encoder: the shadow codec passes each frame through.
        val frameBytes = 1080 * 1920 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output -> output.put(input) })
        compose.onNodeWithText("路线动画").performClick()
        compose.onNodeWithText("生成路线动画").assertExists()
        // Generation state is kept per ride id in AnimationGenerationManager, so it can be read
        // outside the composition.
        assertTrue(AnimationGenerationManager.getState("x1").isGenerating)
        dialogButton("取消").performClick()
        // After the cancel, the progress dialog is gone and the entry button is back on the
        // screen.
        compose.onNodeWithText("生成路线动画").assertDoesNotExist()
        compose.onNodeWithText("路线动画").assertExists()
    }
}
