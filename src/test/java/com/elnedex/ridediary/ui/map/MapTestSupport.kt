/*
 * Provides helpers for Compose map tests under Robolectric. `showContent` hosts a composable in a
 * new activity, and the find functions locate the osmdroid `MapView` in its view tree. `tapMapAt`
 * turns a geographic point into screen pixels and taps there. `point` builds small numbered track
 * points.
 */
package com.elnedex.ridediary.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import com.elnedex.ridediary.model.TrackPoint
import java.time.Duration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

internal fun showContent(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { content() }
    // Runs the composition and view inflation so the `MapView` exists when this returns.
    ShadowLooper.idleMainLooper()
    return activity
}

/**
 * This is a depth-first search that returns the first `MapView` found, or null if there is none.
 */
internal fun findMapView(view: View): MapView? = when (view) {
    is MapView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
    else -> null
}

/** Every MapView under [view], in layout order. */
internal fun findMapViews(view: View): List<MapView> = when (view) {
    is MapView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { findMapViews(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The `!!` fails the caller if the content holds no `MapView`.
 */
internal fun ComponentActivity.mapView(): MapView = findMapView(window.decorView)!!

/** A finger tap just above [position] on [map] (where a marker's icon sits); the map is drawn first, as the host draws no frames. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.tapMapAt(map: MapView, position: GeoPoint) {
    // Drawing lays out the map's projection; without it the pixel conversion below has nothing to
    // work from.
    runOnUiThread { map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))) }
    val at = map.projection.toPixels(position, null)
    // Taps 10 px above the point's pixel, where a marker icon sits.
    onRoot().performTouchInput { click(Offset(at.x.toFloat(), at.y - 10f)) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the map confirms a single tap after the double-tap wait
    waitForIdle()
}

/**
 * The time uses minute `i` with a single digit, so `i` must stay within 0–9. The altitude is 50 +
 * i and the sequence is `i`.
 */
internal fun point(i: Int, lat: Double, lon: Double) =
    TrackPoint("p$i", "2024-05-01T08:0$i:00Z", lat, lon, 50.0 + i, 10.0, i)
