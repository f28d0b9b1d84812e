/*
 * Composes the diary tab with the view model's actions behind its callbacks. It drives the tab
 * through the list, the calendar filter, collapsing downloaded rides, GPX import via the system
 * document picker, multi-select merge, local and cloud deletion, and the auto-upload prompt. Each
 * test saves rides through the inherited helpers and waits for them to appear in state before
 * composing, since the screen renders only what the state holds. Dialog buttons are matched under
 * a dialog ancestor, so a button with the same label on the screen behind is never picked.
 */
package com.elnedex.ridediary.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.waitUntil
import java.io.ByteArrayInputStream
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The diary tab as the shell shows it, with the view model's own actions behind its callbacks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiaryScreenTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Holds the id of the last ride the list reported as tapped, and stays null until a card is
     * clicked.
     */
    private var opened: String? = null

    private fun showDiary() = compose.setContent {
        val uiState by vm.uiState.collectAsState()
        // Like the shell, this keeps the collapse state in the composition, so the collapse
        // control toggles it without going through the view model.
        var collapsed by remember { mutableStateOf(false) }
        DiaryScreen(
            uiState = uiState,
            listState = rememberLazyListState(),
            onUploadTrack = vm::uploadTrack,
            onUploadAllPendingTracks = vm::uploadAllPendingTracks,
            onDeleteTracks = vm::deleteLocalTracks,
            onDeleteCloudTracks = vm::deleteCloudTracks,
            onMergeTracks = vm::mergeLocalTracks,
            showAllTracksMap = false,
            onOpenAllTracksMap = {},
            onCloseAllTracksMap = {},
            onLocalTrackSelected = { opened = it.id },
            collapseDownloaded = collapsed,
            onDownloadsCollapsedChange = { collapsed = it },
            onEnableAutoUpload = vm::setAutoUploadEnabled,
            onDismissAutoUploadPrompt = vm::dismissAutoUploadPrompt,
            onImportGpx = vm::importGpxTrack,
        )
    }

    /**
     * Returns null once the ride has left the state, which the deletion waits below depend on.
     */
    private fun local(id: String) = state.localTracks.firstOrNull { it.id == id }

    /** Scrolls the diary list to the card with [title] (the list composes only what is on screen). */
    private fun card(title: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(title, substring = true))
        .let { compose.onNode(hasText(title, substring = true) and hasClickAction()) }

    /**
     * Matches only nodes inside a dialog, so an on-screen button with the same text (for example
     * the import button behind the import dialog) is ignored.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Noon, local time, on [day] of the current month: the calendar opens on this month. */
    private fun thisMonth(day: Int) = YearMonth.now().atDay(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toString()

    @Test
    fun listFilterByCalendarDateAndCollapseDownloads() {
        // Two rides started this month feed the calendar. Three downloaded rides, whose
        // downloadedAt fall on different days, form the downloaded group that the collapse control
        // hides.
        saveRides(
            ride("d1", title = "早高峰").copy(startedAt = thisMonth(1)),
            ride("d2", title = "晚风").copy(startedAt = thisMonth(2)),
            *(1..3).map { ride("dl$it", title = "下载路线$it").copy(isDownloaded = true, downloadedAt = "2024-01-0${it}T00:00:00Z") }.toTypedArray(),
        )
        // The diary is composed only after all five rides are in state, so the list has its final
        // content when the helpers search it.
        waitUntil("rides loaded") { listOf("d1", "d2", "dl1", "dl2", "dl3").all { local(it) != null } }
        showDiary()
        // The card click reaches onLocalTrackSelected, which records the ride id in opened.
        card("早高峰").performClick()
        assertEquals("d1", opened)
        card("下载路线2").assertExists()

        // The collapse control is the only button without text: it hides the three downloaded rides.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("长按标题可选择或多选进行删除或合并"))
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("晚风", substring = true))
        // After collapsing, a scroll to the last regular ride still finds no downloaded card
        // anywhere in the list.
        compose.onNodeWithText("下载路线2", substring = true).assertDoesNotExist()

        compose.onNodeWithText("日历").performClick()
        // Day cells are labelled with two digits, so day 2 is matched as 02, and only inside the
        // calendar dialog. After the pick, only the ride started on that day is left.
        dialogButton("%02d".format(2)).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("晚风", substring = true))
        compose.onNodeWithText("早高峰", substring = true).assertDoesNotExist()
    }

    @Test
    fun gpxImportShowsItsPreviewThenSavesTheRide() {
        // Builds 60 track points that step 0.001 degrees north at one-minute times, plus one named
        // waypoint. The preview below reports 60 points and one text annotation from this input.
        val gpx = buildString {
            append("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>山路</name><trkseg>")
            repeat(60) { i -> append("<trkpt lat=\"${30.0 + i * 0.001}\" lon=\"120.0\"><time>2024-06-01T08:${"%02d".format(i)}:00Z</time></trkpt>") }
            append("</trkseg></trk><wpt lat=\"30.01\" lon=\"120.0\"><name>观景台</name></wpt></gpx>")
        }
        val uri = Uri.parse("content://rides/shan.gpx")
        // The shadow content resolver serves these bytes when the screen opens the uri that the
        // picker result returns.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(gpx.toByteArray()))
        showDiary()
        compose.onNodeWithText("导入").performClick()
        dialogButton("选择文件").performClick()
        // Robolectric records the picker launch instead of showing it. receiveResult hands back
        // the uri as if a file had been chosen, and it runs on the UI thread because it invokes
        // the activity's result callback.
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        compose.runOnUiThread { activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }

        // The previewed title is the GPX track name with a fixed prefix, and the wait below
        // expects the saved ride to keep that title and all 60 points.
        compose.onNodeWithText("路线名称：导入山路", substring = true).assertExists()
        compose.onNodeWithText("轨迹点数：60 点", substring = true).assertExists()
        compose.onNodeWithText("文字标注：1 个", substring = true).assertExists()
        // The confirm button shares its label with the screen's import entry, hence the
        // dialog-scoped match.
        dialogButton("导入").performClick()
        waitUntil("imported") { state.localTracks.any { it.title == "导入山路" && it.pointCount == 60 } }
    }

    @Test
    fun multiSelectMergeAndDeleteLocalAndCloudRides() {
        // Three rides are saved: a and b are merged twice, and c is uploaded so that its delete
        // dialog offers cloud deletion.
        saveRides(ride("a", title = "甲路"), ride("b", title = "乙路"), ride("c", title = "丙路"))
        loginMember("13700000201")
        waitUntil("rides loaded") { listOf("a", "b", "c").all { local(it) != null } }
        vm.uploadTrack("c")
        waitUntil("c uploaded") { stored("c")?.uploadedPointCount == 5 && state.uploadingTrackIds.isEmpty() }
        vm.refreshCloudTracks()
        // The cloud list must hold c before the screen is composed, because the delete dialog
        // reads it to decide what to offer.
        waitUntil("cloud list") { !state.isRefreshingCloudTracks && state.cloudTracks.any { it.id == "c" } }
        showDiary()

        // Long-press starts selection; a tap adds; merge keeping the originals.
        card("甲路").performTouchInput { longClick() }
        card("乙路").performClick()
        // The selection bar counts the selected rides: one from the long press plus one from the
        // tap.
        compose.onNodeWithText("已选 2 条").assertExists()
        compose.onNodeWithText("合并").performClick()
        // The merge dialog has two steps. Leaving its switch untouched keeps the originals, which
        // is what the confirm label here says.
        dialogButton("下一步").performClick()
        dialogButton("完成合并").performClick()
        waitUntil("merged, originals kept") { state.localTracks.any { it.isMerged } && local("a") != null && local("b") != null }

        // The second merge turns the switch on and deletes its originals.
        card("甲路").performTouchInput { longClick() }
        card("乙路").performClick()
        compose.onNodeWithText("合并").performClick()
        dialogButton("下一步").performClick()
        // The switch is the only node with a toggleable state inside the dialog. Turning it on
        // changes the confirm button's label, so the next click uses the new label.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState) and hasAnyAncestor(isDialog())).performClick()
        dialogButton("合并并删除原记录").performClick()
        // The first merged ride remains, so there are now two merged rides, while a and b are gone
        // from state.
        waitUntil("merged, originals deleted") { state.localTracks.count { it.isMerged } == 2 && local("a") == null && local("b") == null }

        // An uploaded ride offers cloud deletion, then local deletion.
        card("丙路").performTouchInput { longClick() }
        // Since c is in the cloud list, the delete dialog names how many selected rides are
        // uploaded and offers a cloud deletion.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("1条运动记录已上传至云端", substring = true).assertExists()
        dialogButton("删除云端").performClick()
        waitUntil("cloud copy deleted") { state.cloudTracks.none { it.id == "c" } }
        // Refreshing from the server shows the cloud copy is gone there and not only from the
        // cached list, while the device copy of c remains.
        vm.refreshCloudTracks()
        waitUntil("cloud list refreshed") { !state.isRefreshingCloudTracks }
        assertTrue(state.cloudTracks.none { it.id == "c" })
        assertTrue(local("c") != null)
        card("丙路").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        // This second deletion takes the device copy, ending with c absent from local state.
        dialogButton("删除本地").performClick()
        waitUntil("local copy deleted") { local("c") == null }
    }

    @Test
    fun autoUploadPromptThenUploadAllPending() {
        saveRides(ride("u1", title = "待传一"), ride("u2", title = "待传二"))
        loginMember("13700000202")
        waitUntil("rides loaded") { local("u1") != null && local("u2") != null }
        // Auto-upload is turned off while both rides are still pending, and that is the state in
        // which the diary shows its prompt.
        vm.setAutoUploadEnabled(false)
        showDiary()
        compose.onNodeWithText("有尚未上传的骑行记录，是否开启自动上传？").assertExists()
        dialogButton("开启自动上传").performClick()
        // Accepting the prompt both enables upload and marks the prompt dismissed, so it does not
        // return in this session.
        assertTrue(state.autoUploadEnabled && state.autoUploadPromptDismissed)
        compose.onNodeWithText("有尚未上传的骑行记录，是否开启自动上传？").assertDoesNotExist()

        // The switch on the upload bar goes back to manual, then uploads all pending rides at once.
        compose.onNodeWithText("自动").performClick()
        assertFalse(state.autoUploadEnabled)
        compose.onNodeWithText("已切换为手动上传，需点击按钮上传路线").assertExists()
        // The button uploads both pending rides together. The wait also needs isUploadingAllTracks
        // to clear, so the batch job has finished rather than just written counts.
        compose.onNodeWithText("全部上传云端").performClick()
        waitUntil("all uploaded") { stored("u1")?.uploadedPointCount == 5 && stored("u2")?.uploadedPointCount == 5 && !state.isUploadingAllTracks }
    }
}
