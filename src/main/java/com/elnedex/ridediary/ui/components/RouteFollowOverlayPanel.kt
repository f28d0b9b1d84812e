/*
 * Draws the on-map panel for following a recorded route. It shows a status line, a follow-state
 * line, the distances to the green and red points, and either the permission buttons or the
 * follow-control buttons. The caller owns all state and passes it in as flags, nullable values and
 * click callbacks; the panel only reads them and forwards taps, so any change appears on the next
 * recomposition. Status text and colour come from routeFollowStatusText and
 * routeFollowStatusColor, and distances go through formatDistance, with "--" in place of a null
 * distance. The hasRoute flag picks one of two layouts: a narrow vertical column, or two stacked
 * cards with the stats and buttons side by side.
 */
package com.elnedex.ridediary.ui.components

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.RouteFollowMetrics
import com.elnedex.ridediary.ui.utils.followStateText
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.routeFollowStatusColor
import com.elnedex.ridediary.ui.utils.routeFollowStatusText

/**
 * Stateless composable. Which buttons appear is decided first by hasLocationPermission, then by
 * hasStartedFollow, and in the card layout also by isTracking.
 */
@Composable
fun RouteFollowOverlayPanel(
    hasRoute: Boolean,
    hasLocationPermission: Boolean,
    hasStartedFollow: Boolean,
    isTracking: Boolean,
    metrics: RouteFollowMetrics?,
    location: Location?,
    deviationThresholdMeters: Double,
    distanceToGreenPoint: Double?,
    distanceToRedPoint: Double?,
    onNavigateToGreen: () -> Unit,
    onNavigateToRed: () -> Unit,
    point: TrackPoint?,
    onNavigateToSelected: () -> Unit,
    onNavigate: () -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onStartFollow: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
) {
    // Every button in both layouts uses these colours, so changing them here recolours all of
    // them; they are rebuilt on each recomposition.
    val petrolBlueButtonColors = ButtonDefaults.buttonColors(
        containerColor = appAccentCyan,
        contentColor = Color.White
    )
    // True picks the narrow column layout and false picks the two-card layout. Both show the same
    // status, state and distances, but only the card layout offers pause and resume.
    if (hasRoute) {
        // fillMaxHeight together with the Center arrangement keeps the panel vertically centred in
        // whatever height the parent gives it.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // The 0.96 alpha lets a little of what lies beneath show through. The padding comes
            // after the background, so it sits inside the rounded shape rather than around it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = appSurfaceElevated.copy(alpha = 0.96f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The text gets every flag, so it can reflect missing permission, a follow not yet
                // started, or the tracking state. The colour depends only on metrics and the
                // threshold. maxLines 2 stops a long message from growing the narrow panel.
                Text(
                    text = routeFollowStatusText(metrics, hasLocationPermission, hasStartedFollow, isTracking, deviationThresholdMeters),
                    modifier = Modifier.fillMaxWidth(),
                    color = routeFollowStatusColor(metrics, deviationThresholdMeters),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )

                // Green while tracking and secondary grey otherwise, so a follow that has started
                // but is not tracking reads as inactive.
                Text(
                    text = followStateText(hasStartedFollow, isTracking),
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isTracking) appAccentGreen else appTextSecondary,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )

                // The green and red distances are stacked as separate full-width tiles with a 4dp
                // gap, one above the other rather than side by side.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The label reads "green point".
                        Text("绿点", color = appTextSecondary, fontSize = 10.sp)
                        // A null distance shows "--" and formatDistance is never called; a value
                        // is formatted only when present.
                        Text(
                            text = distanceToGreenPoint?.let { formatDistance(it) } ?: "--",
                            color = appTextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appSurfaceElevated, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The label reads "red point". A null distance here is handled the same
                        // way as in the green tile.
                        Text("红点", color = appTextSecondary, fontSize = 10.sp)
                        Text(
                            text = distanceToRedPoint?.let { formatDistance(it) } ?: "--",
                            color = appTextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }

                // Without permission only the grant and settings buttons are shown, and the follow
                // controls stay hidden until hasLocationPermission becomes true.
                if (!hasLocationPermission) {
                    Button(
                        onClick = onRequestPermission,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp),
                        colors = petrolBlueButtonColors,
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                    ) {
                        // The label reads "grant location permission".
                        Text("授予定位权限", fontSize = 11.sp)
                    }
                    // Offers onOpenSettings as a second, separate action next to the permission
                    // request.
                    Button(
                        onClick = onOpenSettings,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp),
                        colors = petrolBlueButtonColors,
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                    ) {
                        // The label reads "open settings".
                        Text("打开设置", fontSize = 11.sp)
                    }
                } else {
                    // Start and Stop exclude each other through hasStartedFollow. This layout has
                    // no pause or resume, so a follow that has started only ever shows Stop here,
                    // whatever isTracking says.
                    if (!hasStartedFollow) {
                        Button(
                            onClick = onStartFollow,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(38.dp),
                            colors = petrolBlueButtonColors,
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) {
                            // The label reads "start follow".
                            Text("开始跟随", fontSize = 11.sp)
                        }
                    }
                    if (hasStartedFollow) {
                        Button(
                            onClick = onStop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(38.dp),
                            colors = petrolBlueButtonColors,
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) {
                            // The label reads "stop".
                            Text("停止", fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    } else {
        ButtonDefaults.buttonColors(
            containerColor = appAccentGreen,
            contentColor = Color.White
        )
        ButtonDefaults.buttonColors(
            containerColor = appAccentRed,
            contentColor = Color.White
        )
        ButtonDefaults.buttonColors(
            containerColor = appAccentWarning,
            contentColor = Color.White
        )
        // The upper card holds the status and the distances at 0.94 alpha, slightly more
        // see-through than the 0.96 controls card below it.
        Card(
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = appSurfaceElevated.copy(alpha = 0.94f)
            )
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Status is centred; the follow state sits on top of it at the end edge.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // Uses the same status text and colour as the narrow layout, but at 14sp and
                    // with no line limit, since this layout has more width.
                    Text(
                        text = routeFollowStatusText(
                            metrics = metrics,
                            hasLocationPermission = hasLocationPermission,
                            hasStartedFollow = hasStartedFollow,
                            isTracking = isTracking,
                            deviationThresholdMeters = deviationThresholdMeters
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        color = routeFollowStatusColor(metrics, deviationThresholdMeters),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                    // A full-width Row with End arrangement pushes the state text to the end edge
                    // while it shares the Box with the centred status.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = followStateText(hasStartedFollow, isTracking),
                            color = if (isTracking) appAccentGreen else appTextSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
                // Both stats get weight 1f, so they split the row width equally whatever the
                // length of their text.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The labels read "distance to green point" and "distance to red point"; a
                    // null distance becomes "--" before it is passed in.
                    RouteFollowMiniStat(
                        title = "距离绿点",
                        value = distanceToGreenPoint?.let { formatDistance(it) } ?: "--",
                        modifier = Modifier.weight(1f)
                    )
                    RouteFollowMiniStat(
                        title = "距离红点",
                        value = distanceToRedPoint?.let { formatDistance(it) } ?: "--",
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        // The controls card is kept apart from the status card, so the button area can change size
        // without moving the stats.
        Card(
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = appSurfaceElevated.copy(alpha = 0.96f)
            )
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The permission buttons stack full-width at 40dp with the default text size,
                // unlike the 11sp follow buttons further down.
                if (!hasLocationPermission) {
                    Button(
                        onClick = onRequestPermission,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp),
                        colors = petrolBlueButtonColors,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        Text("授予定位权限")
                    }
                    Button(
                        onClick = onOpenSettings,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp),
                        colors = petrolBlueButtonColors,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        Text("打开设置")
                    }
                } else {
                    // The row holds one or two weighted buttons. With one button it fills the
                    // width; with two, each gets half of the width left after the 3dp gap.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A three-way choice: not started shows Start, started and tracking shows
                        // Pause, and started but not tracking shows Resume. Example:
                        // hasStartedFollow true and isTracking false gives Resume followed by
                        // Stop.
                        if (!hasStartedFollow) {
                            Button(
                                onClick = onStartFollow,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp),
                                colors = petrolBlueButtonColors,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                // The label reads "start follow".
                                Text("开始跟随", fontSize = 11.sp)
                            }
                        } else if (isTracking) {
                            Button(
                                onClick = onPause,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp),
                                colors = petrolBlueButtonColors,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                // The label reads "pause".
                                Text("暂停", fontSize = 11.sp)
                            }
                        } else {
                            Button(
                                onClick = onResume,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp),
                                colors = petrolBlueButtonColors,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                // The label reads "continue".
                                Text("继续", fontSize = 11.sp)
                            }
                        }
                        // Stop appears next to Pause or Resume whenever a follow has started, and
                        // never next to Start.
                        if (hasStartedFollow) {
                            Button(
                                onClick = onStop,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp),
                                colors = petrolBlueButtonColors,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                Text("停止", fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
