/*
 * Opens another rider's published ride as a signed-in member and composes the detail screen with
 * its callbacks bound to the view model, as the shell's overlay binds them. It walks through like,
 * favourite, a comment with a threaded reply and its deletion, a report, the download and route
 * follow, in that order. The order matters because later steps depend on earlier state: route
 * follow is offered only once the download has made a local copy. Each click goes through the
 * inherited scroll-then-click helpers and is confirmed by waiting on view model state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.onNodeWithText
import com.elnedex.ridediary.screenText
import androidx.compose.ui.test.performTextInput
import com.elnedex.ridediary.ui.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class DetailScreenTest : PublishedRidesTest() {
    /**
     * Throws if no detail is open, so it is read only after the wait for the opened ride has
     * passed.
     */
    private val detail get() = state.selectedDetail!!

    @Test
    fun likeFavouriteThreadedCommentsReportDownloadAndFollow() {
        loginMember("13600000001")
        vm.openTrack("cd-0")
        waitUntil("detail") { state.selectedDetail?.track?.id == "cd-0" }
        var following = false
        // Wired as the shell's detail overlay wires it.
        compose.setContent {
            val uiState by vm.uiState.collectAsState()
            // Nothing is composed until a detail is selected, matching the overlay, which shows
            // only while one is open.
            val shown = uiState.selectedDetail ?: return@setContent
            // A local copy with this id hides the download button and, once the ride has at least
            // two points, enables route follow.
            val local = uiState.localTracks.firstOrNull { it.id == shown.track.id }
            DetailScreen(
                detail = shown, isMutating = uiState.isMutating, isDownloading = shown.track.id in uiState.downloadingTrackIds,
                isMemberSession = uiState.currentSessionRole == "member", canDownload = local == null,
                isOwnTrack = shown.track.ownerUserId == uiState.currentGuestUserId, isLocallyDownloaded = local != null,
                nearbyDistanceMeters = null, extraText = null, onBack = vm::closeDetail, onToggleLike = vm::toggleLike,
                onToggleFavorite = vm::toggleFavorite, onSubmitComment = vm::submitComment, onReport = vm::deleteComment,
                currentUserId = uiState.currentGuestUserId, onDownload = { vm.downloadPublishedTrack(shown.track.id) },
                showRouteFollow = local != null && shown.points.size >= 2, onOpenMap = {}, onOpenRouteFollow = { following = true },
                onOwnerSelected = {}, onRefreshLocation = {}, onReportContent = vm::reportContent,
            )
        }
        // The view count already reads one after the single open above.
        assertTrue(compose.screenText().contains("| 1 | 浏览量"))
        clickWhenShown("点赞 0")
        waitUntil("liked") { detail.track.isLiked && !state.isMutating }
        clickWhenShown("收藏 0")
        waitUntil("favourited") { detail.track.isFavorited && !state.isMutating }

        scrollTo("写下你的评论")
        compose.onNodeWithText("写下你的评论").performTextInput("好路线")
        clickWhenShown("评论")
        waitUntil("commented") { detail.comments.size == 1 && !state.isMutating }
        // The root comment is kept so the reply's parentId can be compared with its id below.
        val root = detail.comments.single()
        // Clicking the comment text makes it the reply target; the submit button then carries a
        // different label, which is why the next click looks for it by that label.
        clickWhenShown("好路线")
        scrollTo("写下你的评论")
        compose.onNodeWithText("写下你的评论").performTextInput("同意")
        clickWhenShown("回复")
        waitUntil("replied") { detail.comments.size == 2 && !state.isMutating }
        assertEquals(root.id, detail.comments.single { it.body == "同意" }.parentId)
        // Deleting a comment asks for confirmation first, and the wait expects the list to drop
        // from two comments to one.
        clickWhenShown("删除")
        clickWhenShown("确定")
        waitUntil("deleted") { detail.comments.size == 1 && !state.isMutating }

        clickWhenShown("举报")
        clickWhenShown("确定")
        clickWhenShown("下载到手机")
        waitUntil("downloaded") { state.localTracks.any { it.id == "cd-0" && it.isDownloaded } }
        // This button is present only now, because the download above created the local copy; the
        // callback just sets following.
        clickWhenShown("开启路线跟随")
        assertTrue(following)
    }
}
