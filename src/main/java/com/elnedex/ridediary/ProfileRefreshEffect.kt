/*
 * Refreshes a profile owner's credit rank and then their profile tracks, passing the same owner id
 * to both callbacks in that order.
 */
package com.elnedex.ridediary

import kotlinx.coroutines.CoroutineScope

internal class ProfileRefreshEffect(
    private val onRefreshCreditRank: (String) -> Unit,
    private val ownerUserId: String,
    private val onRefreshProfileTracks: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onRefreshCreditRank(ownerUserId)
        onRefreshProfileTracks(ownerUserId)
    }
}
