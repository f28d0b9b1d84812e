package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.MutableState

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/**
 * The callback is read from state on every tap, so replacing it takes effect without rebuilding
 * the receiver.
 */
class LiveTrackMapBackgroundTapReceiver internal constructor(
    internal val currentOnMapBackgroundTap: MutableState<(() -> Unit)?>
) : MapEventsReceiver {
    // Reports the tap but does not consume it, so other overlays still receive it.
    override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
        currentOnMapBackgroundTap.value?.invoke()
        return false
    }

    /**
     * Long presses are ignored and not consumed.
     */
    override fun longPressHelper(point: GeoPoint): Boolean = false
}
