/*
 * Base class for the network tests. Each test instance starts its own StubServer, points a
 * RideDiaryApiClient at it before the test and stops it afterwards. register, ride and publish
 * build the common fixtures: a member session, a local ride, and that ride made public in the
 * cloud.
 */
package com.elnedex.ridediary.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.stubs.StubServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before

/** Starts the stand-in backend on a loopback port and points the app's client at it through its base-URL setting. */
abstract class StubBackendTest {
    /**
     * The server starts at construction, so every test gets a fresh server with no earlier users
     * or rides.
     */
    protected val server = StubServer().start()
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected val client = RideDiaryApiClient(context)

    @Before
    fun pointClientAtServer() = runBlocking<Unit> { client.updateBaseUrl(server.baseUrl + "/") }

    @After
    fun stopServer() = server.stop()

    /**
     * The true flag makes authenticateMember register the phone, and the new session becomes the
     * client's current one.
     */
    protected suspend fun register(phone: String, password: String = "secret1") = client.authenticateMember(phone, password, true)

    /** A ride of [count] points heading north from near Hangzhou's centre, about 111 m apart. */
    protected fun ride(id: String, count: Int = 5, title: String = "西湖环线", tags: List<String> = listOf("城市")) = LocalRideTrack(
        id = id, title = title, subtitle = "沿湖慢骑", startedAt = "2024-05-01T08:00:00Z", endedAt = "2024-05-01T09:00:00Z",
        durationSeconds = 3600.0, totalDistanceMeters = (count - 1) * 111.2, pointCount = count, tags = tags,
        points = (0 until count).map { TrackPoint("$id-p$it", Instant.parse("2024-05-01T08:00:00Z").plusSeconds(it * 10L).toString(), 30.27 + it * 0.001, 120.15, 10.0, 8.0, it) },
    )

    /** Creates the ride in the cloud, uploads its points and publishes it. */
    protected suspend fun publish(track: LocalRideTrack, trimStart: Int = 0, trimEnd: Int = 0) = track.let {
        // The cloud track must exist before its points are uploaded, and the points must be up
        // before publishing. Offset 0 sends the whole list as one batch.
        client.createCloudTrack(it)
        client.uploadTrackPoints(it.id, it.points, 0)
        client.publishTrack(it, trimStart, trimEnd)
    }
}
