/*
 * Exercises the two map features that render off the main thread: route thumbnails and route
 * animation videos. `awaitOffMain` runs the suspend call on another thread while the test keeps
 * the main looper moving, so main-thread work the call waits on can run. The thumbnail test checks
 * the memory and disk caches. The animation test sets up a pass-through video encoder. It checks
 * that progress reaches completion and that the animation cache directory is left empty.
 */
package com.elnedex.ridediary.ui.map

import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.map.animation.AnimationGenerationManager
import com.elnedex.ridediary.ui.map.animation.AnimationGenerator
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ThumbnailAndAnimationTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val ride = listOf(point(0, 30.00, 120.00), point(1, 30.01, 120.02), point(2, 30.02, 120.03))

    /** Runs a suspend call off the main thread while the test thread runs the main looper. */
    private fun <T> awaitOffMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        // The block runs on its own thread, and failures are kept in the `Result` instead of being
        // lost.
        thread { result = runCatching { runBlocking { block() } } }
        // The main looper is advanced in 50 ms steps until the other thread stores its result.
        while (result == null) shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        // This rethrows the block's exception on the test thread.
        return result!!.getOrThrow()
    }

    @Test
    fun rideThumbnailIsRenderedAndCached() {
        // A renderer host must be on screen with an active map before a thumbnail can be drawn.
        showContent { ThumbnailRendererHost(mapActive = true) }
        val bitmap: Bitmap? = awaitOffMain {
            RouteThumbnailCache.ensureThumbnail(context = context, trackId = "t1", pointCount = 3, points = ride)
        }
        assertNotNull(bitmap)
        // The memory cache returns the same instance, keyed by track id and point count.
        assertTrue(RouteThumbnailCache.getCachedBitmap(RouteThumbnailCache.cacheKeyForTrack("t1", 3)) === bitmap)
        // The disk copy is named after the track id and point count.
        assertTrue(File(context.cacheDir, "thumbnails/t1_3.webp").length() > 0)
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
        // The shared state for this track id receives the generator, the progress and the result
        // URI, as the app's progress display would.
        val state = AnimationGenerationManager.getState(track.id)
        val generator = AnimationGenerator(context, track)
        state.generator = generator
        val result = awaitOffMain {
            generator.generate { progress, text ->
                state.progress = progress
                state.statusText = text
            }
        }
        state.completedUri = result.getOrThrow()
        assertEquals(1f, state.progress)
        assertEquals("完成", state.statusText)
        // Working files in the animation cache are deleted once the video is written.
        assertTrue(File(context.cacheDir, "animation").listFiles().isNullOrEmpty())
    }
}
