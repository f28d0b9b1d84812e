/*
 * Compose tests for RouteGuideDetailScreen, driven by the vm and server that PublishedRidesTest
 * provides. showOwnGuide signs a member in and creates a guide on track hz-0 through the vm. It
 * opens that guide and only then sets content, wiring every screen callback to the vm, so each
 * click travels through the vm to the server and back into uiState. Assertions read
 * state.routeGuideDetail after waitUntil. Most also wait for isRouteGuideMutating to clear before
 * the next action, so one request finishes before another starts.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.elnedex.ridediary.ui.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class RouteGuideDetailScreenTest : PublishedRidesTest() {
    /**
     * Throws if no detail is open, so it is read only after a waitUntil has seen the detail.
     */
    private val detail get() = state.routeGuideDetail!!

    /** A member's own guide on hz-0, opened, and shown as RouteGuidesScreen shows it with the shell's callbacks. */
    private fun showOwnGuide(onOpenTrack: (String) -> Unit = {}) {
        loginMember("13600000001")
        var created = false
        // The callback only flags completion. The test waits on it before reading
        // routeGuideGuides, which must then hold exactly this one guide.
        vm.createRouteGuide("西湖一日", "浙江", "杭州", "环湖一圈", listOf("hz-0")) { created = true }
        waitUntil("created") { created }
        vm.openRouteGuide(state.routeGuideGuides.single().id)
        waitUntil("detail") { state.routeGuideDetail?.tracks?.size == 1 }
        compose.setContent {
            val uiState by vm.uiState.collectAsState()
            // Renders nothing while no detail is open, so closing the guide leaves the content
            // empty.
            val shown = uiState.routeGuideDetail ?: return@setContent
            RouteGuideDetailScreen(
                detail = shown, isMemberSession = uiState.currentSessionRole == "member",
                isOwner = uiState.currentSessionRole == "member" && uiState.currentGuestUserId == shown.guide.userId,
                isMutating = uiState.isRouteGuideMutating, errorMessage = uiState.routeGuideErrorMessage,
                onBack = vm::closeRouteGuide, onToggleLike = vm::toggleRouteGuideLike, onToggleRidden = vm::toggleRouteGuideRidden,
                onSubmitComment = vm::submitRouteGuideComment, onDeleteComment = vm::deleteRouteGuideComment,
                currentGuestUserId = uiState.currentGuestUserId, onOpenTrack = onOpenTrack,
                onReport = vm::reportRouteGuide, onEditGuide = {},
            )
        }
    }

    @Test
    fun likeRiddenCommentReplyAndDelete() {
        var openedTrack: String? = null
        showOwnGuide { openedTrack = it }
        clickWhenShown("点赞")
        waitUntil("liked") { detail.guide.isLiked && !state.isRouteGuideMutating }
        clickWhenShown("骑过")
        waitUntil("ridden") { detail.guide.isRidden && !state.isRouteGuideMutating }
        clickWhenShown("西湖环线 0")
        // The track row "西湖环线 0" must hand its track id, hz-0, to onOpenTrack.
        assertEquals("hz-0", openedTrack)

        scrollTo("写下你的评论")
        compose.onNodeWithText("写下你的评论").performTextInput("好路线")
        clickWhenShown("评论")
        waitUntil("commented") { detail.comments.size == 1 && !state.isRouteGuideMutating }
        val root = detail.comments.single()
        clickWhenShown("回复")
        scrollTo("写下你的评论")
        compose.onNodeWithText("写下你的评论").performTextInput("同意")
        // The row's own "回复" comes first; the editor's button is the last.
        compose.onAllNodes(hasText("回复") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("replied") { detail.comments.size == 2 && !state.isRouteGuideMutating }
        // The reply is stored with parentId set to the root comment's id.
        assertEquals(root.id, detail.comments.single { it.body == "同意" }.parentId)

        // Another rider's newer comment comes last and has no delete icon, so the last icon is still the reply's.
        server.guides.guides.getValue(detail.guide.id).comments += JSONObject().put("id", "other").put("guideId", detail.guide.id)
            .put("userId", riderId).put("body", "路况不错").put("createdAt", "2099-01-01T00:00:00Z")
        // The comment was written straight into the fake server, so the screen sees it only after
        // openRouteGuide reloads the detail. The reload then holds three comments.
        vm.openRouteGuide(detail.guide.id)
        waitUntil("reloaded") { detail.comments.size == 3 }
        scrollTo("路况不错")

        compose.onAllNodesWithContentDescription("删除").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The icon opens a confirmation whose button also reads "删除". Afterwards only the root and
        // the other rider's comment remain, which shows the reply was the one deleted.
        clickWhenShown("删除")
        waitUntil("reply deleted") { detail.comments.map { it.id } == listOf(root.id, "other") && !state.isRouteGuideMutating }
    }

    @Test
    fun newCommentIsScrolledIntoViewPastEarlierReplies() {
        showOwnGuide()
        vm.submitRouteGuideComment("第一条")
        waitUntil("root") { detail.comments.size == 1 }
        val root = detail.comments.single().id
        // Eight replies under the one root, each awaited, so the count climbs from 2 to 9 before
        // the new root is sent.
        for (n in 1..8) {
            vm.submitRouteGuideComment("回复$n", root)
            waitUntil("reply $n") { detail.comments.size == n + 1 }
        }
        // The screen takes in the nine before the new one arrives.
        compose.waitForIdle()
        vm.submitRouteGuideComment("新的一条")
        // Ten comments: the root, eight replies, and this new root. The screen must scroll to it
        // so it is actually displayed, not just composed.
        waitUntil("new root") { detail.comments.size == 10 }
        compose.waitForIdle()
        compose.onNodeWithText("新的一条").assertIsDisplayed()
    }
}
