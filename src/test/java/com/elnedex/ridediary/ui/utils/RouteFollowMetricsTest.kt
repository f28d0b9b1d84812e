/*
 * Builds a synthetic route that steps 0.001° north per point and splits it into segments at a time
 * gap. It then checks deviation, progress and remaining distance for a fix beside the route and
 * one far off it, plus the status text prefix. The second test feeds fixes in sequence to the
 * follow-location filter, which compares each fix with the last accepted one, so the order of
 * those calls matters.
 */
package com.elnedex.ridediary.ui.utils

import android.location.Location
import com.elnedex.ridediary.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteFollowMetricsTest {
    // 0.001° of latitude is about 111.19 m.
    private fun point(i: Int, second: Int) = TrackPoint(
        "p$i", "2024-05-01T08:%02d:%02dZ".format(second / 60, second % 60), 30.0 + i * 0.001, 120.0, null, null, i,
    )

    /**
     * The fix time is set relative to the wall clock, so ageMs is the age the code under test
     * sees.
     */
    private fun location(lat: Double, lon: Double, ageMs: Long = 0, accuracy: Float = 10f) = Location("gps").apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMs
    }

    @Test
    fun deviationProgressAndRemainingDistance() {
        // Points 0..4, then a gap of five minutes before points 5..10: two segments, the gap adds
        // no distance.
        val route = (0..10).map { i -> point(i, if (i < 5) i * 10 else 300 + i * 10) }
        val segments = buildRouteFollowSegments(route)
        assertEquals(listOf(5, 6), segments.map { it.size })
        val cache = buildSegmentedRouteFollowCache(segments)!!
        // There are 4 steps in the first segment and 5 in the second, 9 in all; the step across
        // the gap is not counted.
        assertEquals(9 * 111.19, cache.totalDistance, 1.0)

        // 50 m east of the point at index 7 (the 6th step of route distance).
        val east = location(30.007, 120.0 + 50.0 / (111_195.0 * Math.cos(Math.toRadians(30.007))))
        val metrics = calculateRouteFollowMetrics(east, cache, 150.0)!!
        assertEquals(50.0, metrics.deviationMeters, 0.5)
        // Index 7 is the third point of the second segment, so progress is 4 + 2 = 6 of 9 steps,
        // with 3 steps remaining.
        assertEquals(6.0 / 9.0, metrics.progressFraction, 0.001)
        assertEquals(3 * 111.19, metrics.remainingDistanceMeters, 1.0)
        assertTrue(routeFollowStatusText(metrics, true, true, true, 100.0).startsWith("在路线上"))

        // This fix is 0.01° east, roughly 963 m off the route. It gets progress 0 and the full
        // distance remaining rather than a projection onto the route.
        val far = calculateRouteFollowMetrics(location(30.007, 120.01), cache, 150.0)!!
        assertEquals(0.0, far.progressFraction, 0.0)
        assertEquals(cache.totalDistance, far.remainingDistanceMeters, 0.0)
        assertTrue(routeFollowStatusText(far, true, true, true, 100.0).startsWith("已偏离路线"))
    }

    @Test
    fun followFixesOutsideTheLimitsAreRefused() {
        // The first two fixes fail on accuracy (150 m) and on age (61 s).
        assertFalse(isAcceptedCachedFollowLocation(location(30.0, 120.0, accuracy = 150f)))
        assertFalse(isAcceptedCachedFollowLocation(location(30.0, 120.0, ageMs = 61_000)))
        // This accepted fix is the reference that the jump check below compares against.
        assertTrue(isAcceptedCachedFollowLocation(location(30.0, 120.0)))
        // 0.002° north (about 222 m) within 20 s of the accepted fix is a jump.
        assertFalse(isAcceptedCachedFollowLocation(location(30.002, 120.0)))
        // A move of 0.0005°, about 56 m, passes the jump check.
        assertTrue(isAcceptedCachedFollowLocation(location(30.0005, 120.0)))
    }
}
