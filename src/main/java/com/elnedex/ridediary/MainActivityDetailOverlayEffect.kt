/*
 * Refreshes the nearby distance shown for a public track detail, but only when that detail was
 * opened from the route guide.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.utils.nearbyDistanceMeters

internal suspend fun mainActivityDetailOverlayEffect(
    uiState: RideDiaryUiState,
    currentDetail: PublicTrackDetail,
    detailFromRouteGuide: MutableState<Boolean>,
    selectedPublicNearbyDistanceMeters: MutableState<Double?>,
) {
    // When the flag is false, the previously stored distance is left as it was.
    if (detailFromRouteGuide.value) {
        // The distance is measured from the current location against both the detail's track and
        // its points.
        selectedPublicNearbyDistanceMeters.value =
            nearbyDistanceMeters(
                currentLocation = uiState.currentLocation,
                referenceTrack = currentDetail.track,
                referencePoints = currentDetail.points,
            )
    }
}
