/*
 * Wraps the shared cached-location check as a function object, so it can be passed wherever a
 * (Location) -> Boolean is expected.
 */
package com.elnedex.ridediary.ui.map

import android.location.Location

import com.elnedex.ridediary.ui.utils.isAcceptedCachedFollowLocation

internal object FollowLocationAcceptance : (Location) -> Boolean {
    override fun invoke(location: Location): Boolean = isAcceptedCachedFollowLocation(location)
}
