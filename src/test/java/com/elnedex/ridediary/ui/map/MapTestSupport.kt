package com.elnedex.ridediary.ui.map

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.elnedex.ridediary.model.TrackPoint
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

internal fun showContent(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { content() }
    ShadowLooper.idleMainLooper()
    return activity
}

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

internal fun ComponentActivity.mapView(): MapView = findMapView(window.decorView)!!

internal fun point(i: Int, lat: Double, lon: Double) =
    TrackPoint("p$i", "2024-05-01T08:0$i:00Z", lat, lon, 50.0 + i, 10.0, i)
