/*
 * Seeds one other rider's published rides, then composes the discover feed and the route search
 * with their callbacks bound to the view model. The feed test checks paging, sorting, the distance
 * and tag filters, the saved filter with a city pick, and the credit rank. The search test checks
 * keyword search. PublishedRidesTest is also the base of the detail screen test and supplies the
 * shared seed, the host registration ordered before the compose rule, and the scroll-then-click
 * helpers every step uses.
 */
package com.elnedex.ridediary.ui.screens

import android.content.ComponentName
import android.location.Location
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Registers ComponentActivity with Robolectric's package manager so the compose rule can host bare screens. */
internal class DiscoverHostActivity : ExternalResource() {
    /**
     * Runs before each test as a rule. addActivityIfNotPresent leaves an existing entry unchanged,
     * so repeated registration across tests has no effect.
     */
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/** Another rider's public rides: 31 in Hangzhou and one tagged mountain ride in Chengdu. */
internal abstract class PublishedRidesTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = DiscoverHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Holds the id that seedRider returns for the rider who owns every seeded ride; it is set
     * before each test.
     */
    protected lateinit var riderId: String

    @Before
    fun seedRides() {
        // This ride is the standard ride moved 0.30 degrees north and onto longitude 104.07. That
        // places it far from the other rides, and it is the only one carrying the mountain tag.
        val chengdu = ride("cd-0", title = "青城山").let { r ->
            r.copy(tags = listOf("山路"), points = r.points.map { it.copy(latitude = it.latitude + 0.30, longitude = 104.07) })
        }
        // The ids hz-0 through hz-30 give 31 rides, and with cd-0 that makes 32. This is two more
        // than the 30-ride first page the feed test waits for, so the feed needs a second page.
        riderId = seedRider("13600000009", (0..30).map { ride("hz-$it", title = "西湖环线 $it") } + chengdu)
    }

    protected fun ids() = state.tracks.map { it.id }

    /**
     * Scrolls the screen's list to [text] once it is there, then clicks it through its semantics action: the host has
     * no CJK font, so Chinese labels measure zero wide and a touch at a card's centre lands in a neighbour's widened
     * touch target.
     */
    protected fun clickWhenShown(text: String) {
        scrollTo(text)
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Retries for up to five seconds. The scroll is tried on every round and its failure is
     * swallowed, because neither the list nor the item may exist yet. The round succeeds once any
     * node carries the text.
     */
    protected fun scrollTo(text: String) = compose.waitUntil(5_000) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
}

@RunWith(RobolectricTestRunner::class)
internal class DiscoverScreenTest : PublishedRidesTest() {
    @Test
    fun feedFiltersSortsDistancesTagsAndLoadMore() {
        var openedGuides = false
        compose.setContent {
            val uiState by vm.uiState.collectAsState()
            DiscoverScreen(
                uiState = uiState, listState = rememberLazyListState(), onRefresh = { vm.refreshTracks() },
                onRefreshCreditRank = vm::refreshCreditRank, onRefreshLocation = vm::refreshLocationPermissionState,
                onFilterSelected = vm::selectDiscoverFilter, onSortSelected = vm::selectSort, onTagSelected = vm::selectTag,
                onOpenRouteSearch = {}, onOpenTrack = { _, _ -> }, onOpenUploaderProfile = {}, onLoadMore = vm::loadMoreTracks,
                onLocationUpdated = vm::updateDiscoveryLocation, onDistanceRangeSelected = vm::updateDistanceRange,
                onCitySelected = vm::selectCity, onRefreshCities = vm::refreshCities, onOpenRouteGuides = { openedGuides = true },
            )
        }
        // The first page holds 30 of the 32 seeded rides.
        waitUntil("first page") { !state.isLoading && state.tracks.size == 30 }
        clickWhenShown("加载更多")
        // The second page brings the last two rides and clears hasMore, so there is nothing left
        // to load.
        waitUntil("second page") { state.tracks.size == 32 && !state.hasMore }

        clickWhenShown("综合推荐")
        waitUntil("sorted") { state.selectedSort == "hot" && !state.isLoading }
        // A fix near Chengdu: 10 km keeps its one ride; no limit brings back the first page.
        vm.updateDiscoveryLocation(Location("gps").apply { latitude = 30.58; longitude = 104.06 })
        clickWhenShown("10KM")
        waitUntil("within 10 km") { !state.isLoading && ids() == listOf("cd-0") }
        clickWhenShown("不限")
        // Removing the limit reloads the feed from its first page, so it holds 30 rides again
        // rather than 32.
        waitUntil("no limit") { !state.isLoading && state.tracks.size == 30 }

        clickWhenShown("按标签筛选")
        clickWhenShown("山路")
        waitUntil("tag") { state.selectedTag == "山路" && !state.isLoading && ids() == listOf("cd-0") }
        clickWhenShown("清除标签")
        waitUntil("tag cleared") { state.selectedTag == null && !state.isLoading && state.tracks.size == 30 }

        clickWhenShown("收藏下载")
        waitUntil("saved filter") { state.discoverFilter == "DOWNLOADED" && !state.isLoading }
        // Nothing is saved or downloaded, so the saved filter shows its empty message; scrolling
        // to it waits for that load to render.
        scrollTo("暂无收藏或下载路线")
        clickWhenShown("其他城市")
        // The city option shows province, city and ride count. Choosing it narrows the feed to
        // cd-0.
        clickWhenShown("四川·成都（1条）")
        waitUntil("city") { state.selectedCity == "成都" && !state.isLoading && ids() == listOf("cd-0") }
        // Because onOpenTrack does nothing here, this step only needs a clickable card with this
        // title to exist.
        clickWhenShown("青城山")

        clickWhenShown("贡献排名")
        waitUntil("rank filter") { state.discoverFilter == "CREDIT_RANK" }
        scrollTo("贡献分用户排行榜")
        // The guides entry is clicked directly by its text, and openedGuides shows that the
        // callback fired.
        compose.onNodeWithText("攻略").performClick()
        assertTrue(openedGuides)
    }

    @Test
    fun routeSearchByKeyword() {
        // Holds the id and distance that the screen passes to onOpenTrack.
        var opened: Pair<String, Double?>? = null
        compose.setContent {
            val uiState by vm.uiState.collectAsState()
            RouteSearchScreen(
                tracks = uiState.tracks, trackDetailsById = uiState.trackDetailsById, currentGuestUserId = uiState.currentGuestUserId,
                localTrackIds = uiState.localTracks.map { it.id }.toSet(), currentLocation = uiState.currentLocation,
                searchResults = uiState.searchResults, isSearching = uiState.isSearching, isLoadingMore = uiState.isLoadingMoreSearch,
                hasMore = uiState.hasMoreSearch, onBack = {}, onOpenTrack = { id, d -> opened = id to d }, onOpenUploaderProfile = {},
                onSearch = vm::searchTracks, onLoadMore = vm::loadMoreSearchResults,
            )
        }
        compose.onNodeWithText("路线名称 / 城市 / 标签").performTextInput("青城")
        compose.onNodeWithText("搜索").performClick()
        waitUntil("results") { state.searchResults?.map { it.id } == listOf("cd-0") }
        clickWhenShown("青城山")
        // No discovery location is set in this test, and the opened distance is expected to be
        // null.
        assertEquals("cd-0" to null, opened)
    }
}
