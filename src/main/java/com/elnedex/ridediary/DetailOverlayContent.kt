/*
 * Shows the public track detail overlay only while a detail is present. It derives DetailScreen's
 * flags from the shared UI state and wires DetailScreen's callbacks to navigation state held in
 * MutableState holders that the caller owns. Closing the detail, opening the owner's profile and
 * starting route follow each write several of those holders. Opening the profile and starting
 * route follow also record the current tab as their source. DetailTrackEffect runs per track id
 * and clears the route-guide flag and nearby distance for a Discover detail that appears in
 * neither track list.
 */
package com.elnedex.ridediary

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.screens.DetailScreen
import kotlinx.coroutines.CoroutineScope

internal class DetailOverlayContent(
    private val detail: PublicTrackDetail?,
    private val uiState: RideDiaryUiState,
    private val onCloseDetail: () -> Unit,
    private val onToggleLike: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val onSubmitComment: (String, String?) -> Unit,
    private val onDeleteComment: (String) -> Unit,
    private val onDownloadPublishedTrack: (String) -> Unit,
    private val fullScreenMapSource: MutableState<String?>,
    private val selectedLocalTrackId: MutableState<String?>,
    private val selectedFollowTrackId: MutableState<String?>,
    private val selectedTab: AppTab,
    private val selectedProfileOwnerId: MutableState<String?>,
    private val profileOverDetail: MutableState<Boolean>,
    private val onRefreshPermission: () -> Unit,
    private val onReportContent: (String, String, String) -> Unit,
    private val onShareToWechat: (String, String) -> Unit,
    private val detailFromRouteGuide: MutableState<Boolean>,
    private val selectedPublicNearbyDistanceMeters: MutableState<Double?>,
    private val detailSourceTab: MutableState<AppTab?>,
    private val selectedPublicFollowTrack: MutableState<LocalRideTrack?>,
    private val followTrackSourceTab: MutableState<AppTab?>,
    private val profileSourceTab: MutableState<AppTab?>,
) {
    @Composable
    operator fun invoke() {
        if (detail != null) {
            val trackId = detail.track.id
            // The block is rebuilt only when uiState or detail change, but LaunchedEffect restarts
            // only when trackId changes. So the check runs against the state captured when the
            // track was opened.
            val detailEffect: DetailTrackEffect = remember(uiState, detail) { DetailTrackEffect(uiState, detail, selectedTab, detailFromRouteGuide, selectedPublicNearbyDistanceMeters) }
            LaunchedEffect(trackId, detailEffect)
            val detailBusy = uiState.isMutating
            val detailDownloading = detail.track.id in uiState.downloadingTrackIds
            // True only when the session role string equals "member"; it is passed on as
            // isMemberSession.
            val detailIsAdmin: Boolean = uiState.currentSessionRole == "member"
            // Remote means: not downloaded locally and not published by the current user
            val detailIsRemote: Boolean = uiState.localTracks.none { it.id == detail.track.id } && detail.track.ownerUserId != uiState.currentGuestUserId
            // The non-blank check keeps a blank owner id from ever counting as own. detailIsRemote
            // has no such check, so a blank owner with no local copy still counts as remote.
            val detailIsOwn: Boolean = detail.track.ownerUserId.isNotBlank() && detail.track.ownerUserId == uiState.currentGuestUserId
            val detailIsLocal: Boolean = uiState.localTracks.any { it.id == detail.track.id }
            val detailError = uiState.errorMessage
            val detailCurrentUserId: String? = uiState.currentGuestUserId
            // Route follow is offered only when the track has at least two points and a local copy
            // exists. onOpenRouteFollow checks both again before acting.
            val detailIsRouteGuide: Boolean = detail.points.size >= 2 && uiState.localTracks.any { it.id == detail.track.id }
            val detailNearbyDistance: Double? = selectedPublicNearbyDistanceMeters.value

            // Resets the route-guide flag and nearby distance before calling onCloseDetail, and
            // clears the source tab afterwards.
            val closeDetail = {
                Log.i("DetailNav", "onBack clicked, closing detail")
                detailFromRouteGuide.value = false
                selectedPublicNearbyDistanceMeters.value = null
                onCloseDetail()
                detailSourceTab.value = null
            }

            DetailScreen(
                detail = detail,
                isMutating = detailBusy,
                isDownloading = detailDownloading,
                isMemberSession = detailIsAdmin,
                canDownload = detailIsRemote,
                isOwnTrack = detailIsOwn,
                isLocallyDownloaded = detailIsLocal,
                nearbyDistanceMeters = detailNearbyDistance,
                extraText = detailError,
                onBack = closeDetail,
                onToggleLike = onToggleLike,
                onToggleFavorite = onToggleFavorite,
                onSubmitComment = onSubmitComment,
                onReport = onDeleteComment,
                currentUserId = detailCurrentUserId,
                onDownload = { onDownloadPublishedTrack(detail.track.id) },
                showRouteFollow = detailIsRouteGuide,
                onOpenMap = { fullScreenMapSource.value = "public" },
                onOpenRouteFollow = {
                    val localMatch = uiState.localTracks.firstOrNull { it.id == detail.track.id }
                    if (localMatch != null && detail.points.size >= 2) {
                        // Both other track selections are cleared, so this action leaves only
                        // selectedPublicFollowTrack set.
                        selectedLocalTrackId.value = null
                        selectedFollowTrackId.value = null
                        // Keeps the local track's other fields but takes title and points from the
                        // public detail. pointCount follows the detail, so 120 detail points give
                        // pointCount 120 whatever the local copy held.
                        selectedPublicFollowTrack.value = localMatch.copy(
                            title = detail.track.title,
                            pointCount = detail.points.size,
                            points = detail.points,
                        )
                        // Remembers the tab that route follow was opened from.
                        followTrackSourceTab.value = selectedTab
                    }
                },
                onOwnerSelected = { ownerUserId ->
                    selectedProfileOwnerId.value = ownerUserId
                    profileOverDetail.value = true
                    profileSourceTab.value = selectedTab
                },
                onRefreshLocation = onRefreshPermission,
                onReportContent = onReportContent,
                onSwitchSource = { onShareToWechat(detail.track.id, detail.track.description.orEmpty()) },
            )
        }
    }
}

/**
 * Suspend block handed to LaunchedEffect by DetailOverlayContent. It does nothing when detail is
 * null and never uses the scope it receives.
 */
internal class DetailTrackEffect(
    private val uiState: RideDiaryUiState,
    private val detail: PublicTrackDetail?,
    private val selectedTab: AppTab,
    private val detailFromRouteGuide: MutableState<Boolean>,
    private val selectedPublicNearbyDistanceMeters: MutableState<Double?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (detail == null) return
        // Applies only on the Discover tab.
        if (
            selectedTab == AppTab.DISCOVER &&
            uiState.tracks.none { it.id == detail.track.id } &&
            uiState.localTracks.none { it.id == detail.track.id }
        ) {
            // Both values are cleared only when all three conditions hold. A track found in either
            // list, or opened on another tab, keeps its route-guide flag and nearby distance.
            detailFromRouteGuide.value = false
            selectedPublicNearbyDistanceMeters.value = null
        }
    }
}
