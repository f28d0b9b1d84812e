/*
 * Drives the view model through the Discover feed and a public ride's social and profile actions.
 * The tests run against the local server on a loopback port. Before the view model starts, another
 * rider publishes 32 rides: 31 in Hangzhou and one tagged Chengdu ride. The first test pages
 * through the feed, then filters by tag, city and distance and pages a search. The second test
 * signs in as a member and likes, comments on, reports and downloads a ride, checking the credit
 * cost. It then pages the owner's profile and follows the owner. Each step waits on `uiState`
 * before the next call, because the calls finish on other threads.
 */
package com.elnedex.ridediary.ui

import android.location.Location
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryJobsTest : VmJobsTest() {
    private lateinit var riderId: String

    /** Another rider publishes 31 rides in Hangzhou and one in Chengdu. */
    @Before
    fun seed() {
        // The copy moves every point 0.30° north and to longitude 104.07, so its points fall at
        // about 30.57–30.574, 104.07. That is about 1–1.5 km from the discovery location used
        // later and roughly 1,500 km from the Hangzhou rides at 120.15.
        val chengdu = ride("cd-0", title = "青城山").let { r ->
            r.copy(tags = listOf("山路"), points = r.points.map { it.copy(latitude = it.latitude + 0.30, longitude = 104.07) })
        }
        // The Hangzhou rides are hz-0 to hz-30 (31 rides). Together with cd-0 the feed holds 32
        // rides, so a 30-ride page leaves exactly two for the second page.
        riderId = seedRider("13600000009", (0..30).map { ride("hz-$it", title = "西湖环线 $it") } + chengdu)
    }

    private fun ids() = state.tracks.map { it.id }

    @Test
    fun discoverRefreshWithSortTagCityDistanceSearchAndLoadMore() {
        // The view model already exists here, because `seed` ran before it was first touched, so
        // this refresh sees all 32 rides.
        vm.refreshTracks(true)
        waitUntil("first page") { !state.isLoading && state.tracks.size == 30 && state.hasMore }
        vm.loadMoreTracks()
        waitUntil("second page") { state.tracks.size == 32 && !state.hasMore }
        // The sort change is not awaited on its own; the tag wait below covers whichever refresh
        // lands last.
        vm.selectSort("hot")
        vm.selectTag("山路")
        waitUntil("tag filter") { !state.isLoading && ids() == listOf("cd-0") }
        vm.selectTag(null)
        // Clearing the tag goes back to the first unfiltered page, not to the 32 rides loaded
        // earlier.
        waitUntil("tag cleared") { !state.isLoading && state.tracks.size == 30 }
        vm.refreshCities()
        waitUntil("cities") { state.availableCities.map { it.city }.toSet() == setOf("杭州", "成都") }
        // The city first, so both refreshes ask for it: they land in no fixed order.
        vm.selectCity("成都")
        // Only cd-0 carries the city chosen above, so the result must be that single ride.
        vm.selectDiscoverFilter("CITY_FILTER")
        waitUntil("city filter") { !state.isLoading && ids() == listOf("cd-0") }
        vm.selectDiscoverFilter("DISCOVERY")
        waitUntil("city cleared") { !state.isLoading && state.tracks.size == 30 }
        // The value is in metres, as the wait label's 50 km shows. Only cd-0's points lie within
        // it of the location set next.
        vm.updateDistanceRange(50_000)
        vm.updateDiscoveryLocation(Location("gps").apply { latitude = 30.58; longitude = 104.06 })
        waitUntil("within 50 km") { !state.isLoading && ids() == listOf("cd-0") }
        vm.searchTracks("西湖")
        // Only the 31 Hangzhou titles contain the query, so search also pages by 30: 30 results
        // with more to come, then 31.
        waitUntil("search") { state.searchResults?.size == 30 && state.hasMoreSearch }
        vm.loadMoreSearchResults()
        waitUntil("more results") { state.searchResults?.size == 31 && !state.hasMoreSearch }
        vm.clearRouteSearch()
        // The results are cleared at once; no wait is needed before the assertion.
        assertEquals(null, state.searchResults)
    }

    @Test
    fun publicTrackSocialDownloadProfileFollowAndCredits() {
        // The member has no downloads yet, so the balance read next is the starting one.
        loginMember("13600000001")
        vm.refreshCreditAccount()
        waitUntil("balance") { state.currentCreditBalance == 888 }
        vm.openTrack("hz-0")
        waitUntil("detail") { state.selectedDetail?.track?.id == "hz-0" }
        vm.toggleLike()
        waitUntil("liked") { state.selectedDetail!!.track.isLiked && !state.isMutating }
        vm.toggleFavorite()
        waitUntil("favourited") { state.selectedDetail!!.track.isFavorited && !state.isMutating }
        // One like from this member gives a count of exactly 1; the favourite does not add to it.
        assertEquals(1, state.selectedDetail!!.track.likeCount)
        vm.submitComment("  好路线  ")
        waitUntil("commented") { state.selectedDetail!!.comments.size == 1 && !state.isMutating }
        val comment = state.selectedDetail!!.comments.single()
        // The surrounding spaces of the submitted text are trimmed before the comment is stored.
        assertEquals("好路线", comment.body)
        vm.deleteComment(comment.id)
        waitUntil("comment deleted") { state.selectedDetail!!.comments.isEmpty() && !state.isMutating }
        // An unknown reason is refused with an error message and nothing is stored; the accepted
        // reason is then checked in the server's own list.
        vm.reportContent("track", "hz-0", "nonsense")
        waitUntil("refused report") { state.errorMessage == "举报原因不正确" }
        vm.reportContent("track", "hz-0", "spam")
        waitUntil("report stored") { reports().any { it.getString("targetId") == "hz-0" && it.getString("reason") == "spam" } }

        vm.downloadPublishedTrack("hz-0")
        waitUntil("downloaded") { state.localTracks.any { it.id == "hz-0" && it.isDownloaded } && state.downloadingTrackIds.isEmpty() }
        val downloaded = state.localTracks.single { it.id == "hz-0" }
        // The download brings all 5 points of the default ride and records the publisher as the
        // owner it came from.
        assertEquals(5, downloaded.points.size)
        assertEquals(riderId, downloaded.downloadedFromOwnerUserId)
        vm.refreshCreditAccount()
        // The balance drops from 888 to 886, so this one download costs 2 credits.
        waitUntil("download paid") { state.currentCreditBalance == 886 }
        vm.refreshCreditRank()
        waitUntil("rank") { state.creditRankEntries.isNotEmpty() }

        vm.refreshProfileTracks(riderId)
        // Profile paging matches the feed: 30 of the rider's 32 rides, then the last 2.
        waitUntil("profile") { state.profileTracks.size == 30 && state.profileHasMore }
        vm.loadMoreProfileTracks()
        waitUntil("profile page 2") { state.profileTracks.size == 32 && !state.profileHasMore }
        assertFalse(state.profileTracks.first().isFollowingOwner)
        vm.setUserFollow(riderId, true)
        waitUntil("following") { state.profileTracks.all { it.isFollowingOwner } && !state.isMutating }
        // hz-0's detail is still open, so following its owner from the profile also updates the
        // follower count and the flag in that detail.
        assertEquals(1, state.selectedDetail!!.track.ownerFollowerCount)
        assertTrue(state.selectedDetail!!.track.isFollowingOwner)
    }

    /**
     * Reads the server's private `reports` field by reflection, because the test needs it to
     * confirm a stored report.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reports(): List<JSONObject> =
        server.tracks.javaClass.getDeclaredField("reports").apply { isAccessible = true }.get(server.tracks) as List<JSONObject>
}
