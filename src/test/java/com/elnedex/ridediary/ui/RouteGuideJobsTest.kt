/*
 * Walks the whole route-guide flow through the view model. A guest is refused when creating a
 * guide. After sign-in, a member creates one, narrows the guide list by region, sort and the
 * ridden filter, and opens the detail. The member likes the guide, marks it ridden and adds and
 * removes a comment. The test then asks for track suggestions and updates the guide. Create and
 * update report success through a callback, and the test waits on a flag that callback sets. All
 * other steps wait on `uiState`.
 */
package com.elnedex.ridediary.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteGuideJobsTest : VmJobsTest() {

    @Test
    fun regionsListOpenLikeRiddenCommentCreateUpdateAndSuggestions() {
        // Another rider publishes the two tracks a guide can include. g-2's title is what the
        // later suggestion text matches.
        seedRider("13500000009", listOf(ride("g-1", title = "西湖环线"), ride("g-2", title = "龙井茶园")))
        vm.createRouteGuide("西湖一日", "浙江", "杭州", "环湖一圈", listOf("g-1")) {}
        waitUntil("guest refused") { state.routeGuideErrorMessage == "游客模式可查看攻略，登录会员后可发布攻略" }
        loginMember("13500000001")
        var created = false
        vm.createRouteGuide("西湖一日", "浙江", "杭州", "环湖一圈", listOf("g-1")) { created = true }
        // The created guide becomes the only entry in the member's guide list.
        waitUntil("created") { created }
        val id = state.routeGuideGuides.single().id

        vm.refreshRouteGuideRegions()
        waitUntil("regions") { state.routeGuideRegions.any { it.province == "浙江" } }
        vm.selectRouteGuideProvince("浙江")
        vm.selectRouteGuideCity("杭州")
        vm.selectRouteGuideSort("hot")
        vm.selectRouteGuideFilter("ridden")
        // The member has not marked the guide as ridden yet, so the ridden filter returns nothing.
        waitUntil("none ridden yet") { !state.isRouteGuidesLoading && state.routeGuideGuides.isEmpty() }

        vm.openRouteGuide(id)
        waitUntil("detail") { state.routeGuideDetail?.tracks?.map { it.id } == listOf("g-1") }
        vm.toggleRouteGuideLike()
        waitUntil("liked") { state.routeGuideDetail!!.guide.isLiked && !state.isRouteGuideMutating }
        vm.toggleRouteGuideRidden()
        waitUntil("ridden") { state.routeGuideDetail!!.guide.isRidden && !state.isRouteGuideMutating }
        // Reloading with the same filters now returns the guide, because it is marked ridden.
        vm.loadRouteGuides()
        waitUntil("ridden filter") { !state.isRouteGuidesLoading && state.routeGuideGuides.map { it.id } == listOf(id) }
        vm.submitRouteGuideComment("值得一去")
        waitUntil("commented") { state.routeGuideDetail!!.comments.size == 1 && !state.isRouteGuideMutating }
        vm.deleteRouteGuideComment(state.routeGuideDetail!!.comments.single().id)
        waitUntil("comment deleted") { state.routeGuideDetail!!.comments.isEmpty() && !state.isRouteGuideMutating }
        // The comment count on the guide falls back to 0 after the deletion.
        assertEquals(0, state.routeGuideDetail!!.guide.commentCount)

        vm.suggestRouteGuideTracks("杭州", "去龙井茶园", "")
        waitUntil("suggestions") { state.routeGuideSuggestions.isNotEmpty() }
        // g-2 ranks first in the suggestions for text naming it.
        assertEquals("g-2", state.routeGuideSuggestions.first().id)
        var updated = false
        vm.updateRouteGuide(id, "西湖一日游", "浙江", "杭州", "环湖再上龙井", listOf("g-1", "g-2")) { updated = true }
        waitUntil("updated") { updated }
        assertEquals("西湖一日游", state.routeGuideDetail!!.guide.title)
        assertEquals(listOf("g-1", "g-2"), state.routeGuideDetail!!.tracks.map { it.id })
        // The guide list is also updated with the new title, not only the open detail.
        assertTrue(state.routeGuideGuides.single().title == "西湖一日游")
    }
}
