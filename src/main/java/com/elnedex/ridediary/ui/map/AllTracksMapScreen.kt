package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.elnedex.ridediary.model.LocalRideTrack

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/** Every given track on one map, each drawn in its recorded pieces, fitted to all of them. */
@Composable
fun AllTracksMapScreen(
    tracks: List<LocalRideTrack>,
    onClose: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                newOsmMapView(ctx).apply {
                    tracks.forEach { track ->
                        buildSegments(track.points).filter { it.size >= 2 }.forEach { segment ->
                            overlays.add(Polyline(this).apply {
                                setPoints(segment.map { GeoPoint(it.latitude, it.longitude) })
                                outlinePaint.color = android.graphics.Color.rgb(41, 121, 255)
                                outlinePaint.strokeWidth = 6f
                                title = track.title
                                infoWindow = null
                            })
                        }
                    }
                    fitRoute(this, tracks.flatMap { track -> track.points.map { GeoPoint(it.latitude, it.longitude) } })
                    mapViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        Button(
            onClick = onClose,
            colors = ButtonDefaults.buttonColors(containerColor = androidx.compose.ui.graphics.Color(0xCC111827)),
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            content = RoutePreviewMapBackLabel,
        )
    }
    DisposableEffect(lifecycleOwner) {
        val observer = mapLifecycleObserver(mapViewRef)
        lifecycleOwner.lifecycle.addObserver(observer)
        RoutePreviewMapDisposeEffect(lifecycleOwner, observer, mapViewRef)
    }
}
