/*
 * Forwards an Android Location, or null, unchanged to updateDiscoveryLocation on the receiver cast
 * to RideDiaryViewModel.
 */
package com.elnedex.ridediary

import android.location.Location
import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class UpdateDiscoveryLocationRef(
    private val receiver: Any,
) : (Location?) -> Unit {
    override fun invoke(p1: Location?) {
        (receiver as RideDiaryViewModel).updateDiscoveryLocation(p1)
    }
}
