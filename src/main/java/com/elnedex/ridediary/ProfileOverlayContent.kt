/*
 * Shows a public user profile as an overlay while a profile owner id is selected, and refreshes
 * that owner's credit rank and tracks whenever the id changes. Profile fields from the UI state
 * feed the profile screen. Its back and track-selection actions update the shared navigation state
 * holders.
 */
package com.elnedex.ridediary

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.screens.PublicUserProfileScreen

@Composable
internal fun ProfileOverlayContent(
    selectedProfileOwnerId: MutableState<String?>,
    onRefreshCreditRank: (String) -> Unit,
    onRefreshProfileTracks: (String) -> Unit,
    uiState: RideDiaryUiState,
    profileOverDetail: MutableState<Boolean>,
    selectedTab: AppTab,
    onTrackSelected: (String) -> Unit,
    onSetUserFollow: (String, Boolean) -> Unit,
    onLoadMoreProfileTracks: () -> Unit,
    profileSourceTab: MutableState<AppTab?>,
    detailFromRouteGuide: MutableState<Boolean>,
    selectedPublicNearbyDistanceMeters: MutableState<Double?>,
    detailSourceTab: MutableState<AppTab?>
) {
    // Nothing renders while no owner is selected, so setting the id to null in the back action
    // removes this overlay.
    val uid = selectedProfileOwnerId.value ?: return
    // Keyed on the id, so both refreshes run once per selected owner and run again only when a
    // different owner is chosen.
    LaunchedEffect(uid) {
        onRefreshCreditRank(uid)
        onRefreshProfileTracks(uid)
    }
    PublicUserProfileScreen(
        uid,
        uiState.profileTracks,
        uiState.profileHasMore,
        uiState.profileIsLoading,
        uiState.profileIsLoadingMore,
        uiState.trackDetailsById,
        uiState.creditRankEntries,
        uiState.currentGuestUserId,
        uiState.currentSessionRole == "member",
        uiState.isMutating,
        uiState.localTracks.map { it.id }.toSet(),
        { Log.i("DetailNav", "profile onBack, profileOverDetail -> false"); selectedProfileOwnerId.value = null; profileOverDetail.value = false; profileSourceTab.value = null },
        { trackId ->
            // Open the track detail, remembering the tab it was opened from
            detailFromRouteGuide.value = false
            // Resets state that other entry points set, so the detail opens as a view reached from
            // this profile.
            selectedPublicNearbyDistanceMeters.value = null
            profileOverDetail.value = false
            detailSourceTab.value = selectedTab
            // The track callback runs last, so all the source flags are already set when the
            // detail opens.
            onTrackSelected(trackId)
        },
        onSetUserFollow,
        onLoadMoreProfileTracks
    )
}
