/*
 * Helpers for a route-following screen. One sends a navigation request straight to an external app
 * or parks it in pending state. One maps GPS accuracy to an indicator colour. One produces a
 * display heading from the device heading sensor and the current location. It ties the sensor to
 * lifecycle resume and pause, feeds each location to the provider to learn an offset, and
 * recomputes when the location or sensor reading changes.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elnedex.ridediary.location.DeviceHeadingProvider
import com.elnedex.ridediary.location.effectiveDisplayHeading
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.utils.NavigationApp
import com.elnedex.ridediary.ui.utils.NavigationTarget
import com.elnedex.ridediary.ui.utils.openNavigationToPoint

// Opens the external navigation app right away when allowed; otherwise keeps the request pending.
private fun prepareExternalNavigation(
    externalNavigationSupported: Boolean,
    context: Context,
    pendingNavigationTarget: MutableState<NavigationTarget?>,
    pendingExternalNavigation: MutableState<PendingExternalNavigation?>,
    target: NavigationTarget,
    app: NavigationApp
) {
    if (externalNavigationSupported) {
        // When openNavigationToPoint returns false, the target is kept in pendingNavigationTarget
        // instead of being dropped.
        if (!openNavigationToPoint(context, target.latitude, target.longitude, target.label, app)) {
            pendingNavigationTarget.value = target
        }
    } else {
        // The unsupported case stores both target and app, while the failed-open branch above
        // keeps only the target.
        pendingExternalNavigation.value = PendingExternalNavigation(target = target, app = app)
    }
}

// Accuracy in metres: accent green when tight, amber when moderate, grey when poor or unknown.
@Composable
internal fun gpsSignalColor(accuracyMeters: Float?): Color {
    return when {
        // Negative accuracy is treated like a missing one. Bounds are inclusive: 25 m is green, 50
        // m is amber, and 50.1 m falls to grey.
        accuracyMeters == null || accuracyMeters < 0f -> Color.Gray
        accuracyMeters <= 25f -> appAccentGreen
        accuracyMeters <= 50f -> Color(0xFFEAB308)
        else -> Color.Gray
    }
}

// Runs the heading sensor only while the lifecycle is resumed and combines it with the location.
@Composable
internal fun rememberFollowHeading(
    context: Context,
    location: Location?
): Float? {
    val headingProvider = remember(context) {
        DeviceHeadingProvider(context)
    }
    // Held as Compose state so each sensor callback triggers recomposition and the remembered
    // heading below is recalculated.
    var deviceHeading by remember {
        mutableStateOf<Float?>(null)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    headingProvider.start { heading ->
                        deviceHeading = heading
                    }
                }

                Lifecycle.Event.ON_PAUSE -> {
                    // Cleared on pause so a stale reading is not combined with fresh locations
                    // after resuming, until the sensor reports again.
                    deviceHeading = null
                    headingProvider.stop()
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            headingProvider.start { heading ->
                deviceHeading = heading
            }
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Also stopped on dispose, covering removal from composition or an owner change
            // without a pause event.
            headingProvider.stop()
        }
    }
    LaunchedEffect(location) {
        // A null location skips learnOffset and leaves whatever offset the provider already holds.
        location?.let { headingProvider.learnOffset(it) }
    }
    return remember(location, deviceHeading) {
        // Without a location, only the sensor heading reaches effectiveDisplayHeading, so the
        // result may be null.
        if (location != null) headingProvider.displayHeadingWithOffset(location, deviceHeading) else effectiveDisplayHeading(null, deviceHeading)
    }
}
