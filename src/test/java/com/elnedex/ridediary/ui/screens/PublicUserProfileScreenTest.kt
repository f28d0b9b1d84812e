/*
 * Drives the public rider profile through the real view model against the test server. A member
 * logs in and the screen is composed from collected uiState. The test then opens a track, follows
 * and unfollows the rider, and loads the second page. Follow state is read straight from
 * server.auth, so each step checks both what the screen shows and what the server recorded.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.elnedex.ridediary.ui.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class PublicUserProfileScreenTest : PublishedRidesTest() {
    @Test
    fun riderTracksFollowAndLoadMore() {
        loginMember("13800000001")
        var opened: String? = null
        // As the shell's ProfileOverlayContent calls it.
        compose.setContent {
            val uiState by vm.uiState.collectAsState()
            // Keyed on riderId, so both refreshes run once when the content first composes, not on
            // every recomposition.
            LaunchedEffect(riderId) {
                vm.refreshCreditRank(riderId)
                vm.refreshProfileTracks(riderId)
            }
            PublicUserProfileScreen(
                riderId, uiState.profileTracks, uiState.profileHasMore, uiState.profileIsLoading, uiState.profileIsLoadingMore,
                uiState.trackDetailsById, uiState.creditRankEntries, uiState.currentGuestUserId,
                uiState.currentSessionRole == "member", uiState.isMutating, uiState.localTracks.map { it.id }.toSet(),
                {}, { opened = it }, vm::setUserFollow, vm::loadMoreProfileTracks,
            )
        }
        // The rider is expected to have 32 tracks in all, so the first page stops at 30 and the
        // last two arrive only through load more.
        waitUntil("first page") { state.profileTracks.size == 30 && !state.profileIsLoading }
        clickWhenShown("西湖环线 3")
        assertEquals("hz-3", opened)

        val me = server.auth.users.values.single { it.phone == "13800000001" }
        clickWhenShown("关注")
        waitUntil("followed") { riderId in me.following && !state.isMutating }
        clickWhenShown("已关注")
        waitUntil("unfollowed") { riderId !in me.following && !state.isMutating }
        // Unfollowing must also clear the follow flag on every listed track, not only on the
        // server.
        assertFalse(state.profileTracks.any { it.isFollowingOwner })

        clickWhenShown("加载更多")
        waitUntil("second page") { state.profileTracks.size == 32 && !state.profileHasMore }
        scrollTo("青城山")
        scrollTo("已展示全部路线")
        assertTrue(state.profileTracks.all { it.ownerUserId == riderId })
    }
}
