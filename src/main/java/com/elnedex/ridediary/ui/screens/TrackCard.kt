/*
 * Draws a clickable card for one published route, with a small route sketch inside it. TrackCard
 * works out the ownership check, the owner label and the distance text, and passes the given
 * points to RouteSketch. It hands the status row to TrackCardStatusContent, giving it the track,
 * whether the current user owns it, and whether a local copy exists. RouteSketch fits the points
 * into its box with one scale and draws them as a single polyline.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * One published route in a list: route sketch, title, owner, distance from the rider and the
 * status row. A tap opens the route; a tap on the owner name opens the owner's profile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TrackCard(
    track: PublishedTrack,
    currentGuestUserId: String?,
    distanceMeters: Double? = null,
    showDistance: Boolean = false,
    points: List<TrackPoint>,
    onTrackSelected: () -> Unit,
    onOwnerSelected: () -> Unit = {},
    isLocallyDownloaded: Boolean = false,
) {
    // The blank check keeps a blank owner id from matching a blank current user id.
    val isOwnTrack = track.ownerUserId.isNotBlank() && track.ownerUserId == currentGuestUserId
    // The whole card is the click target for opening the route. The owner label inside it carries
    // its own clickable modifier.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onTrackSelected),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The sketch gets a fixed box of 100 by 66 dp, and RouteSketch centres the route in it
            // inside an 8 dp inset.
            RouteSketch(
                points = points,
                modifier = Modifier
                    .width(100.dp)
                    .height(66.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(appSurfaceAlt)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Long titles are cut to one line with an ellipsis, so the title never wraps.
                Text(
                    text = track.title,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank owner name falls back to the same label as the rider profile.
                Text(
                    text = track.ownerDisplayName?.trim()?.ifBlank { null } ?: "摩友",
                    color = appTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    modifier = Modifier.clickable(enabled = track.ownerUserId.isNotBlank(), onClick = onOwnerSelected)
                )
                // Distance is truncated like the detail screen: 1999 m shows as 1km.
                if (showDistance || distanceMeters != null) {
                    // The text shows when the caller asks for it or when a distance exists; with
                    // showDistance true and no distance it reads 距离未知. Some examples: 850.7 m
                    // shows 距您850m, 1500 m shows 距您1km, and 12345 m shows 距您12km.
                    Text(
                        text = distanceMeters?.let { dist ->
                            if (dist >= 1000.0) "距您${(dist / 1000).toInt()}km" else "距您${dist.toInt()}m"
                        } ?: "距离未知",
                        color = appAccentBlue,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The status content is built as a lambda over the FlowRow scope and invoked here,
                // so its items wrap onto new lines within this row.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TrackCardStatusContent(track, isOwnTrack, isLocallyDownloaded).invoke(this)
                }
            }
        }
    }
}

/** The route's shape scaled into the box, north up; fewer than two points leave the box empty. */
@Composable
private fun RouteSketch(points: List<TrackPoint>, modifier: Modifier) {
    // The colour is read during composition, outside the Canvas draw lambda.
    val lineColor = appAccentBlue
    Canvas(modifier = modifier) {
        // Fewer than two points cannot form a line, so the box keeps only its background.
        if (points.size < 2) return@Canvas
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val minLon = points.minOf { it.longitude }
        val maxLon = points.maxOf { it.longitude }
        val inset = 8.dp.toPx()
        // One scale for both axes keeps the shape; a route along one axis is centred on the other.
        val span = maxOf(maxLat - minLat, maxLon - minLon).takeIf { it > 0.0 } ?: 1.0
        // Worked example for a 100 by 66 dp box with an 8 dp inset: the room left is 84 by 50 dp.
        // A route 0.004° tall and 0.002° wide has a span of 0.004, so scale = 50 / 0.004 = 12500
        // dp per degree. When all points coincide, span falls back to 1.0, which keeps the
        // division finite and puts the point in the middle.
        val scale = minOf(size.width - 2 * inset, size.height - 2 * inset) / span.toFloat()
        // Continuing the example, the route is 0.002 × 12500 = 25 dp wide, so offsetX = (100 − 25)
        // / 2 = 37.5 dp. It is 0.004 × 12500 = 50 dp tall, so offsetY = (66 − 50) / 2 = 8 dp,
        // which equals the inset on the tighter axis.
        val offsetX = (size.width - (maxLon - minLon).toFloat() * scale) / 2
        val offsetY = (size.height - (maxLat - minLat).toFloat() * scale) / 2
        val path = Path()
        points.forEachIndexed { index, point ->
            val x = offsetX + (point.longitude - minLon).toFloat() * scale
            // Screen y grows downward, so latitude is measured down from maxLat to put north at
            // the top; the northernmost point gets y = offsetY.
            val y = offsetY + (maxLat - point.latitude).toFloat() * scale
            // Points are joined in list order as one path, so a segment break in the data is still
            // drawn as a connecting line.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color = lineColor, style = Stroke(width = 2.dp.toPx()))
    }
}
