/*
 * Keeps a single hidden map in the composition for drawing route thumbnails: newOsmMapView builds
 * it with touch gestures off, and it is handed to RouteThumbnailCache.attachMapView as soon as
 * AndroidView creates it.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The shared MapView that route thumbnails are drawn on. It is laid out at thumbnail size but
 * never seen, and exists only while mapActive (the tabs that show thumbnails).
 */
@Composable
fun ThumbnailRendererHost(mapActive: Boolean) {
    // When mapActive turns false the AndroidView leaves the composition with its view.
    if (!mapActive) return
    AndroidView(
        factory = { ctx ->
            newOsmMapView(ctx).apply {
                setMultiTouchControls(false)
                RouteThumbnailCache.attachMapView(this)
            }
        },
        modifier = Modifier.size(200.dp, 150.dp).alpha(0f),
    )
}
