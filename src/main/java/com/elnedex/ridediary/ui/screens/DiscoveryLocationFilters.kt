/*
 * Filters one-shot location fixes for discovery and keeps the chosen fix. A live fix passes on
 * accuracy and time order, and a last known fix must also be at most ten minutes old.
 * setCurrentLocation puts a fix into the screen's state, and saveCachedDiscoveryLocation writes it
 * to preferences.
 */
package com.elnedex.ridediary.ui.screens

import android.content.SharedPreferences
import android.location.Location
import androidx.compose.runtime.MutableState

// Which location fixes the one-shot location requests of the screens take, and the cache of the
// last fix used for discovery.

/** Fixes less accurate than this are not taken for discovery. */
private const val DISCOVERY_LOCATION_MAX_ACCURACY_METERS = 500f

/** A last known fix older than this is too old to start discovery with. */
private const val DISCOVERY_LOCATION_MAX_AGE_MS = 10 * 60_000L

internal fun setCurrentLocation(state: MutableState<Location?>, location: Location) {
    state.value = location
}

/** A live fix with a usable accuracy that is not older than the one already held. */
internal fun isAcceptedDiscoveryLocation(location: Location, current: Location?): Boolean {
    // A fix fails if it has no accuracy, reports 0 or less, or reports more than 500 m; exactly
    // 500 m passes.
    if (!location.hasAccuracy() || location.accuracy <= 0f || location.accuracy > DISCOVERY_LOCATION_MAX_ACCURACY_METERS) return false
    // Equal times pass, so a repeat fix with the same timestamp is still taken.
    return current == null || location.time >= current.time
}

/** A last known fix that is accurate and recent enough to show nearby routes before a live fix. */
internal fun isAcceptedInitialDiscoveryLocation(location: Location): Boolean =
    isAcceptedDiscoveryLocation(location, null) &&
        System.currentTimeMillis() - location.time <= DISCOVERY_LOCATION_MAX_AGE_MS

internal fun saveCachedDiscoveryLocation(prefs: SharedPreferences, location: Location) {
    // Coordinates are stored as strings because SharedPreferences has no double type; apply writes
    // in the background without waiting.
    prefs.edit()
        .putString("discovery_cached_latitude", location.latitude.toString())
        .putString("discovery_cached_longitude", location.longitude.toString())
        .putLong("discovery_cached_time", location.time)
        .apply()
}
