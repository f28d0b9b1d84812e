/*
 * Covers the ride-sharing calls. These are uploading a long ride in batches, publishing it with a
 * trimmed start and finding it through Discover filters. They also include point-id clashes
 * between tracks, comments, likes, favourites, downloads, follows and the credit ledger. Tests
 * switch identity by registering a second member partway through, so calls after that act as the
 * reader rather than the owner.
 */
package com.elnedex.ridediary.net

import com.elnedex.ridediary.model.TrackPoint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackApiTest : StubBackendTest() {

    @Test
    fun uploadedRideIsPublishedAndFoundInDiscover() = runBlocking<Unit> {
        val owner = register("13900000001")
        val track = ride("r1", count = 250)
        client.createCloudTrack(track)
        client.createCloudTrack(track) // repeated on every upload
        // The points go up in two batches, 200 from offset 0 and the remaining 50 from offset 200,
        // and the server totals 250.
        client.uploadTrackPoints(track.id, track.points.take(200), 0)
        client.uploadTrackPoints(track.id, track.points.drop(200), 200)
        assertEquals(250, client.listMyTracks().single().pointCount)
        // 300 is the trim at the start. With points about 111.2 m apart, points 0 to 2 lie at 0,
        // 111.2 and 222.4 m, inside the trim, so the public start becomes point 3.
        val published = client.publishTrack(track, 300, 0)
        assertEquals(listOf("杭州", owner.userId), listOf(published.startCity, published.ownerUserId))
        assertEquals(setOf("r1"), client.listMyPublicationIds(client.loadValidGuestSession()!!))

        // Another rider finds it by each filter, and the trimmed start is hidden.
        register("13900000002")
        val found = client.listPublishedTracks("latest", "城市", keyword = "西湖", city = "杭州").single()
        // 30.27 + 3 × 0.001 is point 3's latitude, which confirms that the first three points are
        // hidden.
        assertEquals(30.27 + 3 * 0.001, found.startLatitude!!, 1e-9)
        // A nearest search within 1000 m of the ride's start finds it.
        assertEquals(listOf("r1"), client.listPublishedTracks("nearest", "", lat = 30.27, lng = 120.15, maxDistanceMeters = 1000).map { it.id })
        // The ride carries only its default tag, so searching by a different tag finds nothing.
        assertTrue(client.listPublishedTracks("hot", "山路").isEmpty())
        assertTrue(client.listPublishedTracks("recent", "", ownerUserId = "someone-else").isEmpty())
        assertEquals("杭州", client.listDiscoverCities().single().city)
    }

    @Test
    fun pointIdOfAnotherTrackClashes() = runBlocking<Unit> {
        register("13900000003")
        val first = ride("a")
        client.createCloudTrack(first)
        client.uploadTrackPoints("a", first.points, 0)
        client.createCloudTrack(ride("b"))
        // Point ids are unique across tracks, so uploading ride a's points under track b is
        // refused.
        val error = runCatching { client.uploadTrackPoints("b", first.points, 0) }.exceptionOrNull()
        assertTrue(error!!.message!!.contains("already belongs to another track"))
    }

    @Test
    fun publicDetailWithCommentLikeFavouriteAndDownload() = runBlocking<Unit> {
        val owner = register("13900000004")
        publish(ride("r2"))
        val reader = register("13900000005")
        val (comment, _) = client.createComment("r2", "好路线")
        val (reply, withReplies) = client.createComment("r2", "同意", parentId = comment.id)
        // The reply's parent is the first comment, and it answers that comment's author, who is
        // the reader.
        assertEquals(listOf(comment.id, reader.userId), listOf(reply.parentId, reply.replyToUserId))
        assertEquals(2, withReplies.commentCount)
        assertTrue(client.setLike("r2", true).isLiked)
        assertEquals(1, client.setFavorite("r2", true).favoriteCount)
        // Favouriting and then unfavouriting moves the count to 1 and back to 0.
        assertEquals(0, client.setFavorite("r2", false).favoriteCount)
        client.reportContent("comment", comment.id, "spam", token = reader.accessToken)

        val detail = client.getPublicTrack("r2")
        // All five points are public because the ride was published untrimmed.
        assertEquals(5, detail.points.size)
        assertEquals(5, detail.renderPoints!!.size)
        assertEquals(listOf("好路线", "同意"), detail.comments.map { it.body })
        assertEquals(1, detail.track.likeCount)
        assertEquals(0, client.deleteComment("r2", comment.id).commentCount) // its reply goes with it

        val download = client.downloadPublishedTrack("r2")
        assertEquals(5, download.points.size)
        assertTrue(download.track.isDownloaded)
        // The reader started with 888 and paid 2 for the download: 888 − 2 = 886.
        assertEquals(886, client.getCreditAccount().account.balance)
        assertEquals(owner.userId, client.getCreditRank().entries.first().userId) // 888 + 1 published + 2 downloaded
    }

    @Test
    fun followARider() = runBlocking<Unit> {
        val owner = register("13900000006")
        publish(ride("r3"))
        register("13900000007")
        // Following returns the owner's follower count and published tracks in one reply.
        val follow = client.setUserFollow(owner.userId, true)
        assertTrue(follow.isFollowingOwner)
        assertEquals(1, follow.ownerFollowerCount)
        assertEquals(listOf("r3"), follow.tracks.map { it.id })
        assertTrue(client.getPublicTrack("r3").track.isFollowingOwner)
        assertFalse(client.setUserFollow(owner.userId, false).isFollowingOwner)
    }

    @Test
    fun creditsAndTags() = runBlocking<Unit> {
        assertEquals(0, client.getCreditAccount().account.balance) // a guest holds none
        val member = register("13900000008")
        assertEquals(888, client.getCreditAccount().account.balance)
        publish(ride("r4"))
        // Publishing earns 1 credit: 888 → 889.
        assertEquals(889, client.getCreditAccount().account.balance)
        client.unpublishTrack("r4")
        val rank = client.getCreditRank(member.userId).entries.single()
        // Unpublishing takes that credit back. The balance returns to 888, with 889 earned and 1
        // spent, and the sole member ranks first.
        assertEquals(listOf(1, 888, 889, 1), listOf(rank.rank, rank.balance, rank.totalEarned, rank.totalSpent))
        assertTrue(client.listTrackTags().any { it.name == "山路" })
    }
}
