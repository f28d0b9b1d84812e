/*
 * Covers the route guide list and its editor. Before each test, seedGuides writes three guides
 * through the API client as another member and then clears that session. showGuides composes
 * RouteGuidesScreen with the shell's callbacks. One test narrows the list by province, sort, city
 * and filter, checking the title order after each reload. The other creates a guide from a
 * suggested track and a searched track, then edits it.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.waitUntil
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class RouteGuidesScreenTest : PublishedRidesTest() {
    private fun titles() = state.routeGuideGuides.map { it.title }

    /** Another member writes three guides, oldest first, and likes the oldest, before the view model starts. */
    @Before
    fun seedGuides() = runBlocking {
        // Points the client at the test server's address, so seeding goes to the same server the
        // view model uses.
        val client = RideDiaryApiClient(app).apply { baseUrl = server.baseUrl }
        client.authenticateMember("13600000008", "secret1", true)
        // The short pause between creations gives each guide a distinct creation time, which keeps
        // newest-first order stable; the list test expects the reverse of creation order.
        val ids = listOf("西湖夜骑" to "杭州", "东钱湖" to "宁波", "川西小环线" to "成都").map { (title, city) ->
            Thread.sleep(5)
            client.createRouteGuide(UUID.randomUUID().toString(), title, if (city == "成都") "四川" else "浙江", city, "好路", emptyList()).id
        }
        // The single like on the oldest guide is what lifts it to the top once the list is sorted
        // by popularity.
        client.setRouteGuideLike(ids.first(), true)
        client.clearGuestSession()
    }

    /** RouteGuidesScreen wired to the view model as the app shell wires it. */
    private fun showGuides() = compose.setContent {
        val uiState by vm.uiState.collectAsState()
        // A null filter choice is sent as "all", and the suggest and search lambdas likewise turn
        // null text into an empty string.
        RouteGuidesScreen(
            uiState = uiState, onBack = {}, onOpenGuide = vm::openRouteGuide, onCloseGuide = vm::closeRouteGuide,
            onToggleLike = vm::toggleRouteGuideLike, onToggleRidden = vm::toggleRouteGuideRidden,
            onSubmitComment = vm::submitRouteGuideComment, onDeleteComment = vm::deleteRouteGuideComment,
            onLoadGuides = vm::loadRouteGuides, onLoadMoreGuides = vm::loadMoreRouteGuides,
            onSelectProvince = vm::selectRouteGuideProvince, onSelectCity = vm::selectRouteGuideCity,
            onSelectSort = vm::selectRouteGuideSort, onSelectFilter = { vm.selectRouteGuideFilter(it ?: "all") },
            onCreateGuide = vm::createRouteGuide, onUpdateGuide = vm::updateRouteGuide,
            onRefreshRegions = vm::refreshRouteGuideRegions,
            onSuggestTracks = { city, title, body -> vm.suggestRouteGuideTracks(city, title, body.orEmpty()) },
            onSearchTracks = { vm.searchRouteGuideTracks(it.orEmpty()) }, onOpenTrack = {}, onReport = vm::reportRouteGuide,
        )
    }

    private fun typeInto(field: String, text: String) {
        scrollTo(field)
        // Clearing first matters because the field may already hold text, such as the title while
        // editing.
        compose.onNode(hasText(field) and hasSetTextAction()).apply { performTextClearance(); performTextInput(text) }
    }

    @Test
    fun listByProvinceAndCityWithSortAndFilter() {
        showGuides()
        waitUntil("all guides") { !state.isRouteGuidesLoading && titles() == listOf("川西小环线", "东钱湖", "西湖夜骑") }
        waitUntil("regions") { state.routeGuideRegions.isNotEmpty() }
        clickWhenShown("省份")
        clickWhenShown("浙江")
        waitUntil("province") { !state.isRouteGuidesLoading && titles() == listOf("东钱湖", "西湖夜骑") }
        clickWhenShown("最热")
        waitUntil("hot") { !state.isRouteGuidesLoading && titles() == listOf("西湖夜骑", "东钱湖") }
        clickWhenShown("城市")
        clickWhenShown("宁波")
        waitUntil("city") { !state.isRouteGuidesLoading && titles() == listOf("东钱湖") }
        clickWhenShown("我骑过的")
        // Nothing has been marked ridden, so the ridden filter yields an empty list and the
        // empty-state text.
        waitUntil("ridden filter") { state.routeGuideFilter == "ridden" && !state.isRouteGuidesLoading && titles().isEmpty() }
        scrollTo("浙江暂无攻略")
    }

    @Test
    fun createWithSuggestedTracksAndEdit() {
        loginMember("13600000001")
        showGuides()
        waitUntil("regions") { state.routeGuideRegions.isNotEmpty() }
        clickWhenShown("添加攻略")
        typeInto("路线标题", "西湖环线一日")
        clickWhenShown("省份")
        clickWhenShown("浙江")
        clickWhenShown("城市")
        clickWhenShown("杭州")
        typeInto("选题沟通、近期路况、发布安排、服务者信息、损坏记录等（500 字以内）", "城市里绕湖一圈")
        clickWhenShown("智能匹配")
        waitUntil("suggestions") { state.routeGuideSuggestions.isNotEmpty() }
        // The first suggestion is remembered so its id can be checked as the first linked track.
        val suggested = state.routeGuideSuggestions.first()
        clickWhenShown(suggested.title)
        typeInto("搜索轨迹名称 / 城市", "青城")
        clickWhenShown("搜索")
        waitUntil("search results") { state.routeGuideTrackSearchResults.map { it.id } == listOf("cd-0") }
        clickWhenShown("青城山")
        scrollTo("已选 2 条轨迹")
        clickWhenShown("发布")
        waitUntil("created") { !state.isRouteGuideMutating && titles().first() == "西湖环线一日" }
        // Track ids keep the order they were picked in: the suggestion, then the searched track.
        assertEquals(listOf(suggested.id, "cd-0"), state.routeGuideGuides.first().trackIds)

        clickWhenShown("西湖环线一日")
        waitUntil("detail") { state.routeGuideDetail?.tracks?.size == 2 }
        clickWhenShown("编辑")
        scrollTo("已关联 2 条轨迹（点击 × 取消关联）")
        typeInto("路线标题", "西湖环线二日")
        // In the editor, tapping a linked track unlinks it, so only the suggestion remains after
        // saving.
        clickWhenShown("青城山")
        clickWhenShown("保存修改")
        waitUntil("updated") { state.routeGuideDetail?.guide?.title == "西湖环线二日" && !state.isRouteGuideMutating }
        assertEquals(listOf(suggested.id), state.routeGuideDetail!!.tracks.map { it.id })
        scrollTo("路线详情")
    }
}
