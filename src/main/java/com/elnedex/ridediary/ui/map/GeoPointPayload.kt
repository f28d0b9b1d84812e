package com.elnedex.ridediary.ui.map

import com.elnedex.ridediary.model.TrackPoint

/**
 * A bare route coordinate handed to the route preview map pieces.
 */
data class GeoPointPayload(
    val latitude: Double,
    val longitude: Double
)

internal fun List<TrackPoint>.toGeoPointPayloads(): List<GeoPointPayload> = map { GeoPointPayload(it.latitude, it.longitude) }
