/*
 * Splits a recorded route into continuous pieces, precomputes distances along each piece, and
 * matches a live location against them to report deviation, progress and remaining distance.
 * buildRouteFollowSegments breaks the point list wherever a point flags a new segment or two
 * timestamps are more than 120 seconds apart. buildSegmentedRouteFollowCache turns those pieces
 * into a SegmentedRouteFollowCache, and calculateRouteFollowMetrics reads that cache. The cache's
 * segment list and distance list must stay index-aligned, one distance list per segment.
 */
package com.elnedex.ridediary.ui.utils

import android.location.Location
import com.elnedex.ridediary.model.TrackPoint
import java.time.Duration
import java.time.Instant

internal const val ROUTE_FOLLOW_SEGMENT_GAP_SECONDS = 120L

internal fun buildRouteFollowSegments(routePoints: List<TrackPoint>): List<List<TrackPoint>> {
    if (routePoints.size < 2) return emptyList()
    val segments = mutableListOf<List<TrackPoint>>()
    var current = mutableListOf(routePoints.first())
    for (index in 1 until routePoints.size) {
        val previous = routePoints[index - 1]
        val point = routePoints[index]
        // A point whose timestamp fails to parse never causes a time split, because
        // hasRouteFollowGap returns false for it.
        if (point.startsNewSegment || hasRouteFollowGap(previous, point)) {
            // Runs shorter than two points are dropped, so points A,B | C | D,E give two segments
            // and C is lost.
            if (current.size >= 2) {
                segments += current
            }
            current = mutableListOf(point)
        } else {
            current += point
        }
    }
    if (current.size >= 2) {
        segments += current
    }
    return segments
}

internal fun buildSegmentedRouteFollowCache(
    routeSegments: List<List<TrackPoint>>,
): SegmentedRouteFollowCache? {
    if (routeSegments.isEmpty()) return null
    val segmentCumulativeDistances = mutableListOf<List<Double>>()
    var totalDistance = 0.0
    routeSegments.forEach { segment ->
        val cumulative = MutableList(segment.size) { 0.0 }
        for (index in 1 until segment.size) {
            // cumulative[i] holds the meters from the segment start to point i, so last() is the
            // segment length.
            cumulative[index] = cumulative[index - 1] + distanceMeters(
                segment[index - 1].latitude,
                segment[index - 1].longitude,
                segment[index].latitude,
                segment[index].longitude,
            )
        }
        totalDistance += cumulative.last()
        segmentCumulativeDistances += cumulative
    }
    // Returning null when every segment has zero length keeps the division at progressFraction
    // away from zero.
    if (totalDistance <= 0.0) return null
    return SegmentedRouteFollowCache(
        segments = routeSegments,
        segmentCumulativeDistances = segmentCumulativeDistances,
        totalDistance = totalDistance,
    )
}

// 把当前位置投影到最近的轨迹线段上，得出偏离距离、进度和剩余距离
internal fun calculateRouteFollowMetrics(
    location: Location,
    routeCache: SegmentedRouteFollowCache?,
    farDeviationMeters: Double,
): RouteFollowMetrics? {
    val cache = routeCache ?: return null
    val totalDistance = cache.totalDistance
    val userLongitude = location.longitude
    val userLatitude = location.latitude
    var bestDistanceMeters = Double.MAX_VALUE
    var matchedDistance = 0.0
    var segmentBaseDistance = 0.0

    cache.segments.forEachIndexed { segmentIndex, routeSegment ->
        val segmentCumulativeDistances = cache.segmentCumulativeDistances[segmentIndex]
        for (index in 0 until routeSegment.lastIndex) {
            val start = routeSegment[index]
            val end = routeSegment[index + 1]
            val dx = end.longitude - start.longitude
            val dy = end.latitude - start.latitude
            val denominator = dx * dx + dy * dy
            // The projection works on raw degrees as if they were flat x/y, and the clamp keeps
            // the foot inside this segment; a zero-length segment projects onto its start.
            val fraction = if (denominator <= 0.0) {
                0.0
            } else {
                (((userLongitude - start.longitude) * dx + (userLatitude - start.latitude) * dy) / denominator)
                    .coerceIn(0.0, 1.0)
            }
            val projectedLongitude = start.longitude + dx * fraction
            val projectedLatitude = start.latitude + dy * fraction
            val distanceMeters = distanceMeters(
                userLatitude,
                userLongitude,
                projectedLatitude,
                projectedLongitude,
            )
            if (distanceMeters < bestDistanceMeters) {
                bestDistanceMeters = distanceMeters
                // Distance along the whole route to the foot point: for example, 500 m of earlier
                // segments plus cumulative 120 m plus 30 m past start gives 650 m.
                matchedDistance = segmentBaseDistance + segmentCumulativeDistances[index] +
                    distanceMeters(start.latitude, start.longitude, projectedLatitude, projectedLongitude)
            }
        }
        // The jump between one segment's end and the next segment's start adds no distance.
        segmentBaseDistance += segmentCumulativeDistances.last()
    }

    val progressFraction = (matchedDistance / totalDistance).coerceIn(0.0, 1.0)
    // Off route, progress is reported as 0 and remaining as the full route length.
    val offRoute = bestDistanceMeters > farDeviationMeters
    return RouteFollowMetrics(
        deviationMeters = bestDistanceMeters,
        progressFraction = if (offRoute) 0.0 else progressFraction,
        remainingDistanceMeters = if (offRoute) {
            totalDistance
        } else {
            (totalDistance - matchedDistance).coerceAtLeast(0.0)
        },
    )
}

private fun hasRouteFollowGap(previous: TrackPoint, current: TrackPoint): Boolean {
    val previousTime = runCatching { Instant.parse(previous.timestamp) }.getOrNull() ?: return false
    val currentTime = runCatching { Instant.parse(current.timestamp) }.getOrNull() ?: return false
    // Duration.seconds drops the fraction, so a 120.9-second gap gives 120 and does not split.
    return Duration.between(previousTime, currentTime).seconds > ROUTE_FOLLOW_SEGMENT_GAP_SECONDS
}
