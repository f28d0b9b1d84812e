/*
 * Follows one route guide through its life against the stub server. Its author publishes a ride,
 * creates a guide and attaches the ride. A second member then browses regions and lists, likes the
 * guide, marks it ridden, comments on it and opens it. Because the client acts as the last
 * registered member, the final edit is made by someone other than the author.
 */
package com.elnedex.ridediary.net

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteGuideApiTest : StubBackendTest() {

    @Test
    fun guidesCreatedListedOpenedUpdatedLikedAndCommented() = runBlocking<Unit> {
        val author = register("13600000001")
        publish(ride("t1", title = "龙井山路", tags = listOf("山路")))
        // Suggestions draw on published rides, so t1 had to be published first.
        assertEquals(listOf("t1"), client.suggestRouteGuideTracks("杭州", "山路推荐", "").map { it.id })
        val guide = client.createRouteGuide("g1", "杭州山路", "浙江", "杭州", "从龙井出发", emptyList())
        assertEquals(author.userId, guide.userId)
        // The update returns the guide together with its attached tracks; listing t1 here links
        // the ride to the guide.
        val (updated, tracks) = client.updateRouteGuide("g1", "杭州山路合集", "浙江", "杭州", "从龙井出发", listOf("t1"))
        assertEquals(listOf("杭州山路合集", "t1"), listOf(updated.title, tracks.single().id))

        // From here on, the client's session belongs to a different member.
        register("13600000002")
        val regions = client.listRouteGuideRegions().single { it.province == "浙江" }
        assertEquals(listOf("浙江", "杭州", 1), listOf(regions.province, regions.cities.single().name, regions.cities.single().guideCount))
        val (list, hasMore) = client.listRouteGuides("浙江", "杭州", "latest")
        assertEquals(listOf("g1"), list.map { it.id })
        assertFalse(hasMore)
        // mine = true lists only the current member's guides, and this member has written none.
        assertTrue(client.listRouteGuides("", "", "hot", mine = true).first.isEmpty())
        assertTrue(client.setRouteGuideLike("g1", true).isLiked)
        assertEquals(1, client.setRouteGuideRidden("g1", true).riddenCount)
        val (comment, withComment) = client.createRouteGuideComment("g1", "周末去")
        assertEquals(1, withComment.commentCount)

        val detail = client.getRouteGuide("g1")
        // likeCount and viewCount both read 1 after one like and this single open.
        assertEquals(listOf(1, 1), listOf(detail.guide.likeCount, detail.guide.viewCount))
        assertEquals(listOf(comment.id), detail.comments.map { it.id })
        assertEquals(listOf("龙井山路"), detail.tracks.map { it.title })
        assertEquals(0, client.deleteRouteGuideComment("g1", comment.id).commentCount)
        // Editing another member's guide is refused with 403.
        assertEquals(403, runCatching { client.updateRouteGuide("g1", "改", "浙江", "杭州", "x", emptyList()) }.exceptionOrNull().let { (it as ApiException).statusCode })
    }
}
