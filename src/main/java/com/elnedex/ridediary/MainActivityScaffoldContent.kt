/*
 * Writes navigation state for the two list actions, casting each star-projected state to the type
 * it stores. The casts are unchecked, so callers must pass the states in the declared order, and a
 * mix-up only shows where a state is later read. distanceSelected sets all three states before it
 * calls the selection function.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.AppTab

/**
 * The list actions of the scaffold that [MainActivityDistanceSelectedLambda] and
 * [MainActivityTrackActionLambda] defer to. The states arrive star-projected and are written with
 * the types the scaffold gives them.
 */
@Suppress("UNCHECKED_CAST")
internal object MainActivityScaffoldContent {
    /**
     * Opens a public track from a list: not from a route guide, with the list's nearby distance,
     * on [tab]; then [function] (the track selection) loads it.
     */
    fun distanceSelected(
        tab: AppTab,
        function: kotlin.jvm.functions.Function1<*, *>,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        name: String,
        distance: Double?,
    ) {
        (state as MutableState<Boolean>).value = false
        (state1 as MutableState<Double?>).value = distance
        (state2 as MutableState<AppTab?>).value = tab
        (function as (String) -> Unit)(name)
    }

    /**
     * Follows a local track from [tab]: the public follow track is cleared and the local id set.
     * A track needs at least two points to be followed.
     */
    fun trackAction(
        track: LocalRideTrack,
        tab: AppTab,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
    ) {
        // Example: a track with a single point passes nothing through this check, so no state is
        // touched and the follow view does not open.
        if (track.points.size >= 2) {
            (state as MutableState<LocalRideTrack?>).value = null
            (state1 as MutableState<String?>).value = track.id
            (state2 as MutableState<AppTab?>).value = tab
        }
    }
}
