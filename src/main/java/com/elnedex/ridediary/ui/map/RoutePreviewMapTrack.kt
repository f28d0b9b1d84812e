/*
 * Keeps the arguments of the route-track composable so it can be called again during
 * recomposition. Here latitude and longitude are non-null, while selectedIndex and the focusPoint
 * pair may be null.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.Composer

import kotlin.Pair

class RoutePreviewMapTrack(
    val points: List<GeoPointPayload>,
    val isRecording: Boolean,
    val segments: List<*>,
    val onSingleTap: () -> Unit,
    val onMapLongPress: (Double, Double) -> Unit,
    val showStart: Boolean,
    val showEnd: Boolean,
    val latitude: Double,
    val longitude: Double,
    val selectedIndex: Int?,
    val showCompass: Boolean,
    val focusPoint: Pair<Double, Double>?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {
    // Recomposition entry point: re-runs the track composable with the captured arguments.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Passes the captured values in declaration order to composeRoutePreviewTrack, followed by
        // the composer and this call's changed flags.
        composeRoutePreviewTrack(
            points, isRecording, segments, onSingleTap, onMapLongPress, showStart, showEnd, latitude, longitude,
            selectedIndex, showCompass, focusPoint, changed, changed1, defaults, composer, changedFlags
        )
    }
}
