/*
 * Stores the arguments of the route-preview overlays composable so Compose can run it again as a
 * (Composer, Int) function. These include route points, initial center and zoom, selection,
 * segments, labels and their click callbacks.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class RoutePreviewMapOverlays(
    val points: List<GeoPointPayload>,
    val initialLat: Double?,
    val initialLon: Double?,
    val initialZoom: Float?,
    val selectedIndex: Int,
    val isRecording: Boolean,
    val onSelect: (Int) -> Unit,
    val segments: List<*>,
    val labels: List<*>,
    val onSegmentClick: (Int) -> Unit,
    val onLabelClick: (Int) -> Unit,
    val onBackgroundTap: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {
    // Recomposition entry point: re-runs the overlay composable with the captured arguments.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Every stored value is passed in constructor order. The composer and this invocation's
        // flags are added after the original changed, changed1 and defaults values.
        composeRoutePreviewOverlays(
            points, initialLat, initialLon, initialZoom, selectedIndex, isRecording, onSelect, segments, labels,
            onSegmentClick, onLabelClick, onBackgroundTap, modifier, changed, changed1, defaults,
            composer, changedFlags
        )
    }
}
