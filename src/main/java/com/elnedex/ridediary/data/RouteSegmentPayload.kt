package com.elnedex.ridediary.data

import com.elnedex.ridediary.ui.map.GeoPointPayload

/**
 * One continuous piece of a route; the recording paused between two pieces.
 */
data class RouteSegmentPayload(
    val points: List<GeoPointPayload>
)
