package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.data.SegmentLabelPayload
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.utils.formatDistanceKm
import com.elnedex.ridediary.ui.utils.formatDurationHM

/**
 * Full-screen map of a track with its text markers, the pending annotation point, the layer switch
 * and the ride's figures. A long press reports the pressed position when annotating is allowed.
 */
@Composable
fun FullScreenMapOsMdroid(
    points: List<TrackPoint>,
    textMarkers: List<MapTextMarker>,
    onClose: () -> Unit,
    onMapTap: (Double, Double) -> Unit,
    showStats: Boolean,
    showRouteNumber: Boolean,
    totalDistanceMeters: Double,
    durationSeconds: Double,
    routeNumber: Int?,
    allowsAnnotation: Boolean,
    pendingAnnotationCoord: Pair<Double, Double>?
) {
    val context = LocalContext.current
    remember { MapLayerPrefs.load(context) }
    val payload = remember(points) { points.toGeoPointPayloads() }
    val title = if (showRouteNumber && routeNumber != null) "路线 #$routeNumber" else "起点"
    val labels = textMarkers.map { it.toLabelPayload() } + listOfNotNull(
        pendingAnnotationCoord?.let { (lat, lon) -> SegmentLabelPayload(lat, lon, "+", "新标注", "#EF4444") }
    )
    Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black)) {
        RoutePreviewMap(
            points = payload, isRecording = false, livePoints = null, selectedIndex = -1, highlightIndex = -1,
            title = title, showStart = true, showEnd = true, showCompass = false, isDark = false,
            modifier = Modifier.fillMaxSize(),
            onMapLongPress = { lat, lon -> if (allowsAnnotation) onMapTap(lat, lon) },
            labels = labels
        )
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color(0xCC111827)
            )
            Button(onClick = onClose, colors = buttonColors, content = RoutePreviewMapBackLabel)
            Button(
                onClick = { MapLayerPrefs.setSatellite(context, !MapLayerPrefs.useSatellite.value) },
                colors = buttonColors,
                content = RoutePreviewMapLayerLabel
            )
        }
        if (showStats) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
                    .background(androidx.compose.ui.graphics.Color(0xCC111827), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                if (showRouteNumber && routeNumber != null) {
                    Text("路线 #$routeNumber", color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp)
                }
                Text(
                    "${formatDistanceKm(totalDistanceMeters)} · ${formatDurationHM(durationSeconds)}",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 13.sp
                )
            }
        }
    }
}
