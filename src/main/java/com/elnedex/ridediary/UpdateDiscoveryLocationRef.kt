package com.elnedex.ridediary

import android.location.Location
import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateDiscoveryLocationRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RideDiaryViewModel::class.java, "updateDiscoveryLocation", "updateDiscoveryLocation(Landroid/location/Location;)V", 0),
    (Location?) -> Unit {
    /**
     * A null Location is forwarded unchanged, since updateDiscoveryLocation accepts a nullable
     * Location.
     */
    override fun invoke(p1: Location?) {
        (receiver as RideDiaryViewModel).updateDiscoveryLocation(p1)
    }
}
