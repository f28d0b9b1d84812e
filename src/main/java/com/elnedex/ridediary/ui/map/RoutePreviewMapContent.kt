/*
 * Holds every argument of the route-preview map composable so that Compose can call it again later
 * as a (Composer, Int) function. Each invocation passes the stored values unchanged, followed by
 * the current composer and changed flags, to composeRoutePreviewMap.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class RoutePreviewMapContent(
    val points: List<GeoPointPayload>,
    val isRecording: Boolean,
    val livePoints: List<GeoPointPayload>?,
    val selectedIndex: Int,
    val highlightIndex: Int,
    val title: String,
    val showStart: Boolean,
    val showEnd: Boolean,
    val showCompass: Boolean,
    val isDark: Boolean,
    val modifier: Modifier,
    val onSelect: (Int) -> Unit,
    val onSingleTap: () -> Unit,
    val onMapLongPress: (Double, Double) -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {
    // Recomposition entry point: re-runs the map composable with the captured arguments.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // changed, changed1 and defaults are the flags captured from the original call, while
        // changedFlags comes from this invocation; both sets are passed along.
        composeRoutePreviewMap(
            points, isRecording, livePoints, selectedIndex, highlightIndex, title, showStart, showEnd,
            showCompass, isDark, modifier, onSelect, onSingleTap, onMapLongPress, changed, changed1, defaults,
            composer, changedFlags
        )
    }
}
