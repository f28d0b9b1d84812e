/*
 * Robolectric tests for RouteThumbnailCache and AnimationGenerator. Each call runs through
 * awaitOffMain: the suspend call runs on a separate thread while the test thread keeps idling the
 * paused main looper. That way, anything the call posts to the main thread, or any delay it waits
 * on, can make progress. The thumbnail tests first show ThumbnailRendererHost, then check the
 * memory and disk cache, duplicate requests waiting in the queue, and rendering while the host
 * leaves and returns. The last test encodes a route animation through a shadow H.264 encoder and
 * checks the reported progress.
 */
package com.elnedex.ridediary.ui.map

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.map.animation.AnimationGenerationManager
import com.elnedex.ridediary.ui.map.animation.AnimationGenerator
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ThumbnailAndAnimationTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val ride = listOf(point(0, 30.00, 120.00), point(1, 30.01, 120.02), point(2, 30.02, 120.03))

    /** Runs a suspend call off the main thread while the test thread runs the main looper. */
    private fun <T> awaitOffMain(block: suspend () -> T): T {
        // The worker thread writes the result and this thread polls it. runCatching carries a
        // failure across, so getOrThrow rethrows it on the test thread. Tests that need a time
        // limit wrap their block in withTimeout.
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        // Each pass advances the paused main looper by 50 ms of virtual time. That is what lets
        // main-thread delays, such as the render's one-second wait, run out.
        while (result == null) shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        return result!!.getOrThrow()
    }

    @Test
    fun rideThumbnailIsRenderedAndCached() {
        showContent { ThumbnailRendererHost(mapActive = true) }
        val bitmap: Bitmap? = awaitOffMain {
            RouteThumbnailCache.ensureThumbnail(context = context, trackId = "t1", pointCount = 3, points = ride)
        }
        assertNotNull(bitmap)
        // This checks for the identical instance, not an equal copy, stored under the key for
        // track t1 with 3 points. The disk file t1_3.webp follows the same id_count naming.
        assertTrue(RouteThumbnailCache.getCachedBitmap(RouteThumbnailCache.cacheKeyForTrack("t1", 3)) === bitmap)
        assertTrue(File(context.cacheDir, "thumbnails/t1_3.webp").length() > 0)
    }

    @Test
    fun thumbnailAskedForTwiceWhileQueuedReachesBothCallers() {
        showContent { ThumbnailRendererHost(mapActive = true) }
        // t3 renders first, so both t4 requests wait in the queue together.
        val bitmaps = awaitOffMain {
            withTimeout(30_000) {
                coroutineScope {
                    listOf("t3", "t4", "t4").map { id ->
                        async { RouteThumbnailCache.ensureThumbnail(context = context, trackId = id, pointCount = 3, points = ride) }
                    }.awaitAll()
                }
            }
        }
        assertNotNull(bitmaps[1])
        // Both t4 callers must get one shared bitmap instance, and it must not be null.
        assertTrue(bitmaps[1] === bitmaps[2])
    }

    @Test
    fun thumbnailHostRecreatedDuringTheDelayDrawsTheRoute() {
        // mapActive is Compose state, so writing it from the test coroutine recomposes
        // ThumbnailRendererHost with the new value.
        var mapActive by mutableStateOf(true)
        showContent { ThumbnailRendererHost(mapActive) }
        val bitmap = awaitOffMain {
            // Runs on Dispatchers.Main, so the delays and state writes happen on the main looper
            // that awaitOffMain keeps idling. 300 + 200 ms keeps both the leave and the return
            // inside the one-second render delay.
            withContext(Dispatchers.Main) {
                val thumbnail = async { RouteThumbnailCache.ensureThumbnail(context = context, trackId = "t5", pointCount = 3, points = ride) }
                // The user leaves the tab and comes back while the render waits out its one-second delay.
                delay(300)
                mapActive = false
                delay(200)
                mapActive = true
                thumbnail.await()
            }
        }
        assertNotNull(bitmap)
        // The map that the cache now holds must carry a Polyline, showing that the route was drawn
        // after the host came back.
        assertTrue(RouteThumbnailCache.getMapView()!!.overlays.any { it is Polyline })
    }

    @Test
    fun thumbnailsQueuedWhenTheHostLeftAreDrawnOnItsReturn() {
        var mapActive by mutableStateOf(true)
        showContent { ThumbnailRendererHost(mapActive) }
        val bitmaps = awaitOffMain {
            withTimeout(30_000) {
                withContext(Dispatchers.Main) {
                    // Timeline: t6 and t7 are requested at 0 ms, and the host leaves at 300 ms. It
                    // stays away 1500 ms, longer than the one-second render delay, and returns at
                    // 1800 ms. A third request for t7 follows 100 ms later.
                    val first = listOf("t6", "t7").map { id -> async { RouteThumbnailCache.ensureThumbnail(context, id, 3, ride) } }
                    // The user leaves the diary while t6 renders and t7 waits, then comes back, and t7's card asks again.
                    delay(300)
                    mapActive = false
                    delay(1500)
                    mapActive = true
                    delay(100)
                    (first + async { RouteThumbnailCache.ensureThumbnail(context, "t7", 3, ride) }).awaitAll()
                }
            }
        }
        // All three results must be non-null: t6, the first t7, and the repeated t7.
        assertTrue(bitmaps.all { it != null })
    }

    @Test
    fun routeAnimationIsWrittenWithItsProgress() {
        // The host has no H.264 encoder: the shadow codec passes each YUV frame through as a sample.
        val frameBytes = 1080 * 1920 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            output.put(input)
        })
        val track = LocalRideTrack(
            id = "t2", title = "环湖", startedAt = "2024-05-01T08:00:00Z", endedAt = null, durationSeconds = 600.0,
            totalDistanceMeters = 3000.0, pointCount = 3, points = ride,
        )
        val state = AnimationGenerationManager.getState(track.id)
        val generator = AnimationGenerator(context, track)
        // The generator is stored in the per-track state, and the progress callback writes each
        // update's progress and text into that same state.
        state.generator = generator
        val result = awaitOffMain {
            generator.generate { progress, text ->
                state.progress = progress
                state.statusText = text
            }
        }
        state.completedUri = result.getOrThrow()
        // The final callback must report exactly 1f and "完成". Afterwards the cache's animation
        // folder is missing or empty; isNullOrEmpty accepts both.
        assertEquals(1f, state.progress)
        assertEquals("完成", state.statusText)
        assertTrue(File(context.cacheDir, "animation").listFiles().isNullOrEmpty())
    }
}
