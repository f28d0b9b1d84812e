/*
 * Computes distances between the rider and routes, and screens location fixes before route
 * following uses them. nearbyDistanceMeters picks the best coordinate set a route has and returns
 * the smallest haversine distance to it. isAcceptedCachedFollowLocation keeps the last accepted
 * fix in a file-level variable shared by every caller, so its answers depend on the order in which
 * fixes arrive.
 */
package com.elnedex.ridediary.ui.utils

import android.location.Location
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackPoint

/**
 * 两点间的大圆距离（米），与 GPX 导入的里程同一公式（Haversine）。
 */
fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
    GpxImport.haversine(lat1, lon1, lat2, lon2)

/**
 * 当前位置到路线最近点的直线距离。优先用已加载的轨迹点，其次用预览点，再次用起点；
 * 没有定位或路线没有任何坐标时为 null。
 */
fun nearbyDistanceMeters(
    currentLocation: Location?,
    referenceTrack: PublishedTrack,
    referencePoints: List<TrackPoint>?,
): Double? {
    val location = currentLocation ?: return null
    // Each fallback is used only when the earlier list is null or empty. The start point counts
    // only when both its latitude and longitude are present; otherwise the list is empty and the
    // result is null.
    val coordinates = referencePoints?.takeIf { it.isNotEmpty() }?.map { it.latitude to it.longitude }
        ?: referenceTrack.previewPoints.takeIf { it.isNotEmpty() }?.map { it.latitude to it.longitude }
        ?: listOfNotNull(
            referenceTrack.startLatitude?.let { lat -> referenceTrack.startLongitude?.let { lon -> lat to lon } },
        )
    // The result is the distance to the nearest listed coordinate, not to the line between two
    // coordinates.
    return coordinates.minOfOrNull { (lat, lon) -> distanceMeters(location.latitude, location.longitude, lat, lon) }
}

// The last fix accepted for route following; a later fix is judged against it for jumps.
private var lastAcceptedFollowLocation: Location? = null

/**
 * Applies the FOLLOW_LOCATION_* limits to a fix: accuracy within 100 m, age within 60 s, and no
 * move over 120 m within 20 s of the last accepted fix.
 */
fun isAcceptedCachedFollowLocation(location: Location): Boolean {
    // A fix that reports no accuracy skips this check.
    if (location.hasAccuracy() && location.accuracy > FOLLOW_LOCATION_MAX_HORIZONTAL_ACCURACY_METERS) return false
    if (System.currentTimeMillis() - location.time > FOLLOW_LOCATION_MAX_CACHED_AGE_MS) return false
    val previous = lastAcceptedFollowLocation
    // The jump test applies only when the new fix is no older than the previous one and falls
    // within the jump interval. A rejected fix does not replace the reference, so later fixes are
    // still compared with the last accepted one until that interval has passed.
    if (previous != null && location.time - previous.time in 0..FOLLOW_LOCATION_MAX_JUMP_INTERVAL_MS &&
        distanceMeters(previous.latitude, previous.longitude, location.latitude, location.longitude) >
        FOLLOW_LOCATION_MAX_JUMP_DISTANCE_METERS
    ) {
        return false
    }
    lastAcceptedFollowLocation = location
    return true
}
