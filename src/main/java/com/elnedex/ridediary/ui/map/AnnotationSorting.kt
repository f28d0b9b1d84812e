/*
 * Reorders items along a track. Each item is matched to its nearest track point by squared
 * latitude and longitude difference, then the items are sorted by that point's index.
 */
package com.elnedex.ridediary.ui.map

import com.elnedex.ridediary.model.TrackPoint

fun <T> List<T>.sortedByTrackOrder(
    points: List<TrackPoint>,
    latitude: (T) -> Double,
    longitude: (T) -> Double
): List<T> {
    // With no items or no track points, the receiver list itself is returned unchanged.
    if (isEmpty() || points.isEmpty()) return this

    // Index of the first track point closest to the item (squared coordinate distance)
    fun nearestIndex(item: T): Int {
        val lat = latitude(item)
        val lon = longitude(item)
        var nearest = 0
        var nearestDistance = Double.MAX_VALUE
        points.forEachIndexed { index, point ->
            val latDelta = lat - point.latitude
            val lonDelta = lon - point.longitude
            val distance = latDelta * latDelta + lonDelta * lonDelta
            // Strict less-than keeps the lower index on ties, e.g. a place passed twice sorts by
            // its first pass.
            if (distance < nearestDistance) {
                nearest = index
                nearestDistance = distance
            }
        }
        return nearest
    }

    // sortedBy is stable, so items sharing a nearest index keep their input order.
    return map { it to nearestIndex(it) }
        .sortedBy { it.second }
        .map { it.first }
}
