/*
 * Wraps `isAcceptedInitialDiscoveryLocation` as a reusable `(Location) -> Boolean` predicate
 * object.
 */
package com.elnedex.ridediary.ui.screens

private object LastKnownLocationFilter : (android.location.Location) -> Boolean {
    override fun invoke(location: android.location.Location): Boolean {
        return isAcceptedInitialDiscoveryLocation(location)
    }
}
