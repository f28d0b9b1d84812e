/*
 * Checks the map-point calls end to end. A member reports three points and queries a bounding box
 * with and without a type filter. It then verifies, votes on and corrects one point and reads its
 * counters back.
 */
package com.elnedex.ridediary.net

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoiApiTest : StubBackendTest() {

    @Test
    fun poisInBoundsReportedVerifiedVotedAndCorrected() = runBlocking<Unit> {
        register("13700000001")
        client.reportPoi("camera", 30.28, 120.16, "杭州", "禁摩点", "路口", JSONObject().put("cameraType", "fixed"), emptyList())
        client.reportPoi("rest_station", 30.29, 120.17, "杭州", "驿站", "", null, emptyList())
        client.reportPoi("camera", 31.23, 121.47, "上海", "外滩", "", null, emptyList())

        // The box spans latitude 30.2–30.3 and longitude 120.1–120.2. The points at 30.28/120.16
        // and 30.29/120.17 fall inside it; the one at 31.23/121.47 does not.
        val inBox = client.fetchPOIs(30.2, 120.1, 30.3, 120.2)
        assertEquals(2, inBox.count)
        // Filtering to camera leaves only the first report. Its cameraType comes from the JSON
        // extra passed when it was reported.
        val camera = client.fetchPOIs(30.2, 120.1, 30.3, 120.2, setOf("camera")).pois.single()
        assertEquals(listOf("禁摩点", "fixed"), listOf(camera.title, camera.typeSpecific?.cameraType))

        client.verifyPoi(camera.id, "2024-05-01", emptyList(), "还在")
        assertEquals(1, client.voteHelpful(camera.id))
        assertEquals(1, client.voteUnhelpful(camera.id)) // one vote per rider: it moves
        assertEquals(1, client.voteHelpful(camera.id))
        client.submitCorrection(camera.id, listOf("wrong_location"), "偏了 50 米")

        val after = client.fetchPOIs(30.2, 120.1, 30.3, 120.2, setOf("camera")).pois.single()
        // The three votes end on helpful, giving helpful 1 and unhelpful 0. The single
        // verification counts once.
        assertEquals(listOf(1, 1, 0), listOf(after.verificationCount, after.helpfulCount, after.unhelpfulCount))
        assertEquals("pending", after.correctionStatus?.reviewStatus)
    }
}
