/*
 * Provides shared test support for the view-model tests. `waitUntil` polls a condition while
 * running the main looper. `VmJobsTest` starts the local server for each test and creates the view
 * model lazily. Until the first use of `vm`, `state`, `loginMember` or `stored`, a test can seed
 * the local store with `saveRides` and the server with `seedRider`. The first use then builds the
 * view model and waits for its guest session and first Discover refresh.
 */
package com.elnedex.ridediary.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.storage.LocalRideTrackStore
import com.elnedex.ridediary.stubs.StubServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where viewModelScope lives) until [condition] holds; network and Room work on other threads. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    // A deadline rather than a count of rounds, so a loaded machine gets the same 20 s.
    val deadline = System.nanoTime() + 20_000_000_000L
    // The loop polls about every 10 ms until the deadline passes.
    while (System.nanoTime() < deadline) {
        // Runs the queued main-looper tasks, such as coroutine resumptions in `viewModelScope`,
        // before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The pause gives background threads time to finish network and storage work that will
        // post back to the main looper.
        Thread.sleep(10)
    }
    // Fails the test with the label, so a timeout names the step that stalled.
    fail("timed out waiting for $what")
}

/**
 * The stand-in backend on a loopback port, and the view model as the app creates it: the real Application, with the
 * app's own base-URL setting pointed at the server before the view model starts (which opens a guest session).
 */
abstract class VmJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server; `stopServer`
     * ends it afterwards.
     */
    protected val server = StubServer().start()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val vm: RideDiaryViewModel by lazy {
        RideDiaryApiClient(app).baseUrl = server.baseUrl
        RideDiaryViewModel(app).also { model ->
            waitUntil("guest session") { model.uiState.value.currentSessionRole != null }
            // The guest session's first discover refresh must land before a test signs in.
            waitUntil("first discover refresh") { !model.uiState.value.isLoading }
        }
    }
    /**
     * Each read returns the state as it is at that moment, not a held snapshot.
     */
    protected val state get() = vm.uiState.value

    @After
    fun stopServer() = server.stop()

    /** Signs the view model's guest in as a member through a code login; the code comes from the server's answer. */
    protected fun loginMember(phone: String) {
        // The server returns the code in the response, so no message needs to be read. The `!!`
        // fails the test if no code comes back.
        val code = runBlocking { vm.apiClient.requestMemberVerificationCode(phone).debugCode!! }
        vm.loginMemberWithVerificationCode(phone, code)
        waitUntil("member session") { state.currentSessionRole == "member" }
    }

    /** A finished local ride of [count] points heading north, about 111 m apart, saved before the view model starts. */
    protected fun ride(id: String, count: Int = 5, title: String = "西湖环线") = LocalRideTrack(
        id = id, title = title, subtitle = "沿湖慢骑", startedAt = "2024-05-01T08:00:00Z", endedAt = "2024-05-01T09:00:00Z",
        durationSeconds = 3600.0, totalDistanceMeters = (count - 1) * 111.2, pointCount = count, tags = listOf("城市"),
        points = (0 until count).map {
            // The points are 10 s apart, 0.001° of latitude apart, with the index as the sequence.
            // With 5 points the distance is 4 × 111.2 = 444.8 m, and the last point is 40 s after
            // the start.
            TrackPoint("$id-p$it", Instant.parse("2024-05-01T08:00:00Z").plusSeconds(it * 10L).toString(), 30.27 + it * 0.001, 120.15, 10.0, 8.0, it)
        },
    )

    /** Another rider publishes [rides] through the app's client before the view model starts; returns the rider's id. */
    protected fun seedRider(phone: String, rides: List<LocalRideTrack>): String = runBlocking {
        // Uses its own client, so the view model is neither created nor signed in by the seeding.
        val client = RideDiaryApiClient(app).apply { baseUrl = server.baseUrl }
        val riderId = client.authenticateMember(phone, "secret1", true).userId
        // Each ride is created in the cloud, its points are uploaded from offset 0, and then it is
        // published.
        for (track in rides) {
            client.createCloudTrack(track)
            client.uploadTrackPoints(track.id, track.points, 0)
            client.publishTrack(track, 0, 0)
        }
        client.clearGuestSession()
        riderId
    }

    /**
     * Existing rides with the same ids are replaced and all other stored rides are kept.
     */
    protected fun saveRides(vararg rides: LocalRideTrack) = runBlocking {
        val store = LocalRideTrackStore(app)
        store.saveTracks(store.loadTracks().filterNot { old -> rides.any { it.id == old.id } } + rides)
    }

    /**
     * Reads the stored ride through the view model's store, which creates `vm` if it doesn't exist
     * yet.
     */
    protected fun stored(id: String) = runBlocking { vm.localTrackStore.loadFullTrack(id) }
}
