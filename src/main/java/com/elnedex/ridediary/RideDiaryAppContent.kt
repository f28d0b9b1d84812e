/*
 * Builds the app's top-level screen from state holders and callbacks that are all passed in. Each
 * call first works out the full-screen map's points and numbered text markers. It takes them from
 * the selected local track or from the public detail in uiState, depending on fullScreenMapSource.
 * It then decides which overlays count as active by checking each overlay's source-tab holder
 * against selectedTab, and installs a back handler that closes one layer per press in a fixed
 * priority order. A Scaffold's bottom bar and page host get many of the same MutableState holders,
 * so a write from the back handler is seen by the page host on the next composition, and the
 * reverse. Last, it draws the interrupted-recording dialog and the guest-login confirmation dialog
 * on top when their conditions hold.
 */
package com.elnedex.ridediary

import android.content.Context
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.map.MapTextMarker
import com.elnedex.ridediary.ui.map.sortedByTrackOrder
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appTextSecondary

// Body of RideDiaryApp: full-screen map data, back handling, the scaffold and the app-level dialogs.
@Suppress("LongParameterList")
internal class RideDiaryAppContent(
    private val uiState: RideDiaryUiState,
    private val selectedLocalTrack: LocalRideTrack?,
    private val selectedFollowTrack: LocalRideTrack?,
    private val selectedTab: AppTab,
    private val showsRideStats: MutableState<Boolean>,
    private val showsPOIMap: MutableState<Boolean>,
    private val fullScreenAnnotationCoord: MutableState<Pair<Double, Double>?>,
    private val fullScreenPendingCoord: MutableState<Pair<Double, Double>?>,
    private val fullScreenMapSource: MutableState<String?>,
    private val showsAllTracksMap: MutableState<Boolean>,
    private val selectedFollowTrackId: MutableState<String?>,
    private val hasStartedFollow: MutableState<Boolean>,
    private val isTracking: MutableState<Boolean>,
    private val selectedLocalTrackId: MutableState<String?>,
    private val profileOverDetail: MutableState<Boolean>,
    private val selectedProfileOwnerId: MutableState<String?>,
    private val onCloseDetail: () -> Unit,
    private val showsRouteSearch: MutableState<Boolean>,
    private val showsGuestLoginConfirmation: MutableState<Boolean>,
    private val followTrackSourceTab: MutableState<AppTab?>,
    private val localTrackSourceTab: MutableState<AppTab?>,
    private val routeSearchSourceTab: MutableState<AppTab?>,
    private val showsRouteGuides: MutableState<Boolean>,
    private val routeGuidesSourceTab: MutableState<AppTab?>,
    private val detailSourceTab: MutableState<AppTab?>,
    private val profileSourceTab: MutableState<AppTab?>,
    private val selectedPublicFollowTrack: MutableState<LocalRideTrack?>,
    private val detailFromRouteGuide: MutableState<Boolean>,
    private val selectedPublicNearbyDistanceMeters: MutableState<Double?>,
    private val isLandscape: Boolean,
    private val selectedTabName: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val followLocation: Location?,
    private val isHeadingUp: MutableState<Boolean>,
    private val keepScreenOn: MutableState<Boolean>,
    private val onStartRecording: () -> Unit,
    private val permissionLauncher:
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val onUploadTrack: (String) -> Unit,
    private val onUpdateLocalSubtitle: (String, String) -> Unit,
    private val onUpdateLocalRouteDetail: (String, String) -> Unit,
    private val onUpdateLocalTags: (String, List<String>) -> Unit,
    private val onPublishLocalTrack: (String, Int, Int, String) -> Unit,
    private val onUnpublishLocalTrack: (String) -> Unit,
    private val onDismissSharePublishFailure: (String) -> Unit,
    private val onUpdateLocalAnnotation: (String, String, String) -> Unit,
    private val onDeleteLocalAnnotation: (String, String) -> Unit,
    private val onSyncTrackMetadata: (String) -> Unit,
    private val onTrackSelected: (String) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onLoadMoreSearch: () -> Unit,
    private val onOpenRouteGuide: (String) -> Unit,
    private val onCloseRouteGuide: () -> Unit,
    private val onToggleRouteGuideLike: () -> Unit,
    private val onToggleRouteGuideRidden: () -> Unit,
    private val onSubmitRouteGuideComment: (String, String?) -> Unit,
    private val onDeleteRouteGuideComment: (String) -> Unit,
    private val onLoadRouteGuides: () -> Unit,
    private val onLoadMoreRouteGuides: () -> Unit,
    private val onSelectRouteGuideProvince: (String?) -> Unit,
    private val onSelectRouteGuideCity: (String?) -> Unit,
    private val onSelectRouteGuideSort: (String) -> Unit,
    private val onSelectRouteGuideFilter: (String) -> Unit,
    private val onCreateRouteGuide: (
        String,
        String,
        String,
        String,
        List<String>,
        () -> Unit
    ) -> Unit,
    private val onUpdateRouteGuide: (
        String,
        String,
        String,
        String,
        String,
        List<String>,
        () -> Unit
    ) -> Unit,
    private val onRefreshRouteGuideRegions: () -> Unit,
    private val onSuggestRouteGuideTracks: (String, String, String) -> Unit,
    private val onSearchRouteGuideTracks: (String) -> Unit,
    private val onReportRouteGuide: (String) -> Unit,
    private val onShareToRouteGuideWechat: (String, String) -> Unit,
    private val diaryListState: LazyListState,
    private val onUploadAllPendingTracks: () -> Unit,
    private val onDeleteTracks: (Set<String>) -> Unit,
    private val onDeleteCloudTracks: (Set<String>) -> Unit,
    private val onMergeTracks: (Set<String>, Boolean) -> Unit,
    private val onRefreshCreditAccount: () -> Unit,
    private val downloadsCollapsed: MutableState<Boolean>,
    private val onToggleAutoUpload: (Boolean) -> Unit,
    private val onDismissAutoUploadPrompt: () -> Unit,
    private val onImportGpx: (LocalRideTrack) -> Unit,
    private val currentRecordingTrack: LocalRideTrack?,
    private val onRefreshPermission: () -> Unit,
    private val onPauseRecording: () -> Unit,
    private val onResumeRecording: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val onDiscardRecording: () -> Unit,
    private val onVoicePromptIntervalChanged: (Long) -> Unit,
    private val onAddLocalTextAnnotation: (String, String, Double, Double) -> Unit,
    private val discoverListState: LazyListState,
    private val onRefresh: () -> Unit,
    private val onRefreshCreditRank: (String?) -> Unit,
    private val onRefreshLocation: () -> Unit,
    private val onDiscoverFilterSelected: (String) -> Unit,
    private val onSortSelected: (String) -> Unit,
    private val onTagSelected: (String?) -> Unit,
    private val onClearRouteSearch: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val onLocationUpdated: (Location) -> Unit,
    private val onDistanceRangeSelected: (Int?) -> Unit,
    private val onCitySelected: (String?) -> Unit,
    private val onRefreshCities: () -> Unit,
    private val onBaseUrlChanged: (String) -> Unit,
    private val onSignOutGuestSession: () -> Unit,
    private val onRegisterMember: (String, String) -> Unit,
    private val onLoginMember: (String, String) -> Unit,
    private val onRequestMemberVerificationCode: (String) -> Unit,
    private val onLoginMemberWithVerificationCode: (String, String) -> Unit,
    private val onRequestMemberPasswordResetCode: (String) -> Unit,
    private val onResetMemberPassword: (String, String, String) -> Unit,
    private val onRefreshMemberDevices: () -> Unit,
    private val onRevokeMemberDevice: (String) -> Unit,
    private val onRequestDeactivateAccountCode: (String) -> Unit,
    private val onDeactivateMemberAccount: (String, String) -> Unit,
    private val onConfirmGuestDataMigration: () -> Unit,
    private val onSkipGuestDataMigration: () -> Unit,
    private val onReopenGuestDataMigration: () -> Unit,
    private val onUpdateRiderGender: (String) -> Unit,
    private val onChangePhoneNumber: (String, String, String, String) -> Unit,
    private val onUpdateDisplayName: (String) -> Unit,
    private val onUpdateDefaultVehicle: (String?, String?, String?) -> Unit,
    private val onRefreshCloudTracks: () -> Unit,
    private val onSyncCloudTrack: (String) -> Unit,
    private val onLoadMoreCloudTracks: () -> Unit,
    private val onSubmitBugFeedback: (String) -> Unit,
    private val onFetchBugFeedback: () -> Unit,
    private val onReplyBugFeedback: (String, String) -> Unit,
    private val onRequestChangePhoneCode: (String) -> Unit,
    private val onChangePassword: (String, String, String) -> Unit,
    private val onRequestChangePasswordCode: () -> Unit,
    private val onDismissPasswordHint: () -> Unit,
    private val onRefreshProfileTracks: (String) -> Unit,
    private val onSetUserFollow: (String, Boolean) -> Unit,
    private val onLoadMoreProfileTracks: () -> Unit,
    private val onToggleLike: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val onSubmitComment: (String, String?) -> Unit,
    private val onDeleteComment: (String) -> Unit,
    private val onDownloadPublishedTrack: (String) -> Unit,
    private val onReportContent: (String, String, String) -> Unit,
    private val onShareToWechat: (String, String) -> Unit,
    private val fullScreenAnnotationNote: MutableState<String>,
    private val onDismissInterruptedRecordingMessage: () -> Unit,
    private val onStartGuestMode: () -> Unit,
) {
    // As an operator, this lets the caller write RideDiaryAppContent(...)() inside composition.
    // All derived values below are recomputed on each recomposition, because they read
    // MutableState values and uiState directly and keep no remembered state of their own.
    @Composable
    operator fun invoke() {
        // Read once, so the points, the markers, detailActive, the back handler and the page
        // host's detail and activeDetail arguments all use the same detail within one composition.
        val fullScreenPublicDetail = uiState.selectedDetail
        // "local" uses the selected local track's points and "public" uses the detail's points.
        // Any other source, including null, gives null. A null result means no full-screen map:
        // fullScreenVisible is false and the page host gets a null fullScreenMapTrack. The source
        // "local" with no selected local track also gives null, so a leftover source value alone
        // does not show the map.
        val fullScreenPoints = when (fullScreenMapSource.value) {
            "local" -> selectedLocalTrack?.points
            "public" -> {
                // Falls back to renderPoints only when points is null. If there is no detail at
                // all, both are null and the map stays hidden.
                fullScreenPublicDetail
                    ?.points
                    ?: fullScreenPublicDetail?.renderPoints
            }

            else -> null
        }
        // Markers come from the track's annotations, put in order along the track's point list,
        // then labelled by position starting at 1. For example, three annotations sorted to A, B,
        // C get labels "1", "2" and "3". Any other source, including null, gives an empty list
        // rather than null, so the page host always gets a list.
        val fullScreenMarkers = when (fullScreenMapSource.value) {
            "local" -> {
                // Local annotations show their body text. When no local track is selected, orEmpty
                // turns the null from the safe call into an empty marker list.
                selectedLocalTrack
                    ?.let { track ->
                        track.annotations
                            .sortedByTrackOrder(
                                track.points,
                                { it.latitude },
                                { it.longitude }
                            )
                            .mapIndexed { index, annotation ->
                                MapTextMarker(
                                    annotation.latitude,
                                    annotation.longitude,
                                    (index + 1).toString(),
                                    annotation.body
                                )
                            }
                    }
                    .orEmpty()
            }

            "public" -> {
                // Public annotations show their note field and are ordered against detail.points.
                // With no detail, the result is an empty list. Markers can therefore be empty even
                // when renderPoints supplies a line to draw.
                fullScreenPublicDetail
                    ?.let { detail ->
                        detail.annotations
                            .sortedByTrackOrder(
                                detail.points,
                                { it.latitude },
                                { it.longitude }
                            )
                            .mapIndexed { index, annotation ->
                                MapTextMarker(
                                    annotation.latitude,
                                    annotation.longitude,
                                    (index + 1).toString(),
                                    annotation.note
                                )
                            }
                    }
                    .orEmpty()
            }

            else -> emptyList()
        }
        val annotationPickMode = fullScreenMapSource.value == "local"
        // Each "active" flag needs both that the overlay exists and that it was opened from the
        // tab now shown. For example, a follow track opened from one tab and left open while the
        // user switches tabs is still in state, but followDetailActive is false, so back on the
        // new tab does not close it.
        val followDetailActive = selectedFollowTrack != null && followTrackSourceTab.value == selectedTab
        // Visibility depends only on points being non-null, not on fullScreenMapSource alone. The
        // back branches that clear the pick coordinates act only while the map is really shown.
        val fullScreenVisible = fullScreenPoints != null
        val localDetailActive = selectedLocalTrack != null && localTrackSourceTab.value == selectedTab
        val routeSearchActive = showsRouteSearch.value && routeSearchSourceTab.value == selectedTab
        if (showsRouteGuides.value && routeGuidesSourceTab.value == selectedTab) {
            // Route guides are not closed by the back handler.
        }
        // The same flag goes to the page host as activeDetail, so the page and the back handler
        // agree on whether the public detail counts on this tab.
        val detailActive = fullScreenPublicDetail != null && detailSourceTab.value == selectedTab
        // The profile is active only when an owner id is set and the profile was opened from the
        // current tab.
        val profileDetailActive =
            selectedProfileOwnerId.value != null && profileSourceTab.value == selectedTab
        // Must cover every condition the when below acts on. While it is false, the BackHandler
        // does not intercept, and back goes to whatever handler or default sits beneath. The
        // route-guide flags are not part of it, so back is not caught by this handler for route
        // guides. The ride-stats, POI-map and all-tracks-map flags are not tab-gated, so they
        // enable back handling on any tab.
        val backEnabled =
            detailActive || profileDetailActive ||
                localDetailActive || followDetailActive || fullScreenVisible ||
                routeSearchActive ||
                showsAllTracksMap.value || showsPOIMap.value || showsRideStats.value
        // The handler closure captures the derived flags from this composition. Because the
        // handler is rebuilt on every recomposition, a press uses the flags from the latest
        // composition.
        BackHandler(enabled = backEnabled) {
            // Only the first matching branch runs, so one press closes one layer. Checks go from
            // the top layer down: ride stats, POI map, full-screen pick state, full-screen map,
            // all-tracks map, follow detail, local detail, profile over detail, detail, standalone
            // profile, route search. For example, with the full-screen map showing and a pending
            // coordinate set, the first press clears the coordinate and the second closes the map.
            when {
                // Ride stats and the POI map are checked before everything else and without a tab
                // check, so they close first wherever they were opened.
                showsRideStats.value -> showsRideStats.value = false
                showsPOIMap.value -> showsPOIMap.value = false
                // An annotation coordinate being edited is cleared before a pending coordinate.
                // The map itself stays open until both are null.
                fullScreenVisible && fullScreenAnnotationCoord.value != null -> {
                    // Only the annotation coordinate is cleared here; fullScreenAnnotationNote is
                    // not touched.
                    fullScreenAnnotationCoord.value = null
                }

                // A pending coordinate is dropped while the map stays open.
                fullScreenVisible && fullScreenPendingCoord.value != null -> {
                    fullScreenPendingCoord.value = null
                }

                // Closing the map clears the source and both coordinates together, so the next
                // time it opens there is no old pick left over.
                fullScreenVisible -> {
                    // With a null source, both fullScreenPoints and the markers become empty on
                    // the next composition, which hides the map.
                    fullScreenMapSource.value = null
                    fullScreenPendingCoord.value = null
                    fullScreenAnnotationCoord.value = null
                }

                // The all-tracks map closes before any track detail, so a detail opened under it
                // stays.
                showsAllTracksMap.value -> {
                    showsAllTracksMap.value = false
                }

                // Closing the follow view also resets the follow and tracking flags, so leaving
                // the detail stops an in-progress follow session in this state.
                followDetailActive -> {
                    // Both the id selection and the public follow track are cleared, because a
                    // follow track can be chosen either way.
                    selectedFollowTrackId.value = null
                    selectedPublicFollowTrack.value = null
                    // Clearing the source tab means no other tab will treat the follow detail as
                    // active.
                    followTrackSourceTab.value = null
                    hasStartedFollow.value = false
                    isTracking.value = false
                }

                // Clears the local selection and its source tab together, so no other tab will
                // treat the local detail as active.
                localDetailActive -> {
                    selectedLocalTrackId.value = null
                    localTrackSourceTab.value = null
                }

                // A profile opened over a public detail is closed before the detail. Without this
                // branch coming first, the detailActive branch would close the detail beneath
                // while the profile stayed on top.
                profileOverDetail.value && profileDetailActive -> {
                    // Clearing the owner id, the over-detail flag and the source tab together
                    // leaves no profile state that a later press or another tab could still act
                    // on.
                    selectedProfileOwnerId.value = null
                    profileOverDetail.value = false
                    profileSourceTab.value = null
                }

                // Resets the route-guide origin flag and the nearby distance first, then asks the
                // owner to close the detail. The source tab is cleared last.
                detailActive -> {
                    detailFromRouteGuide.value = false
                    selectedPublicNearbyDistanceMeters.value = null
                    // Close is done through the callback, not by writing here, because
                    // selectedDetail lives in uiState, which this class only reads.
                    onCloseDetail()
                    detailSourceTab.value = null
                }

                // A standalone profile is closed only after any public detail on the same tab. It
                // needs the same three resets as the over-detail case above.
                profileDetailActive -> {
                    selectedProfileOwnerId.value = null
                    profileOverDetail.value = false
                    profileSourceTab.value = null
                }

                // Route search has the lowest priority, so it closes only once every other layer
                // on this tab is gone.
                routeSearchActive -> {
                    showsRouteSearch.value = false
                    routeSearchSourceTab.value = null
                }
            }
        }
        // The bottom bar gets fullScreenPoints, the landscape flag and the tab holders, so it can
        // react to the full-screen map and to orientation. The content padding from the Scaffold
        // is passed on to the page host as innerPadding.
        Scaffold(
            containerColor = appBackground,
            snackbarHost = {
                MainActivitySnackbarSlot(snackbarHostState).Content()
            },
            bottomBar = {
                MainActivityBottomBarSlot(
                    fullScreenPoints,
                    isLandscape,
                    selectedTab,
                    selectedTabName,
                    showsAllTracksMap
                ).Content()
            },
        ) { padding ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
            ) {
                // The page host gets the same state holders as the back handler. Any change either
                // one makes is seen by the other on the next composition. The full-screen map data
                // is passed in as fullScreenMapTrack and fullScreenTextMarkers.
                RideDiaryAppScaffoldContent(
                    innerPadding = padding,
                    selectedTab = selectedTab,
                    uiState = uiState,
                    selectedLocalTrack = selectedLocalTrack,
                    selectedFollowTrack = selectedFollowTrack,
                    followLocation = followLocation,
                    isHeadingUp = isHeadingUp,
                    keepScreenOn = keepScreenOn,
                    hasStartedFollow = hasStartedFollow,
                    isTracking = isTracking,
                    selectedFollowTrackId = selectedFollowTrackId,
                    onStartRecording = onStartRecording,
                    permissionLauncher = permissionLauncher,
                    context = context,
                    selectedLocalTrackId = selectedLocalTrackId,
                    onUploadTrack = onUploadTrack,
                    fullScreenMapSource = fullScreenMapSource,
                    onUpdateLocalSubtitle = onUpdateLocalSubtitle,
                    onUpdateLocalRouteDetail = onUpdateLocalRouteDetail,
                    onUpdateLocalTags = onUpdateLocalTags,
                    onPublishLocalTrack = onPublishLocalTrack,
                    onUnpublishLocalTrack = onUnpublishLocalTrack,
                    onDismissSharePublishFailure = onDismissSharePublishFailure,
                    onUpdateLocalAnnotation = onUpdateLocalAnnotation,
                    onDeleteLocalAnnotation = onDeleteLocalAnnotation,
                    onSyncTrackMetadata = onSyncTrackMetadata,
                    selectedProfileOwnerId = selectedProfileOwnerId,
                    profileOverDetail = profileOverDetail,
                    showsRouteSearch = showsRouteSearch,
                    onTrackSelected = onTrackSelected,
                    onSearch = onSearch,
                    onLoadMoreSearch = onLoadMoreSearch,
                    showsRouteGuides = showsRouteGuides,
                    onOpenRouteGuide = onOpenRouteGuide,
                    onCloseRouteGuide = onCloseRouteGuide,
                    onToggleRouteGuideLike = onToggleRouteGuideLike,
                    onToggleRouteGuideRidden = onToggleRouteGuideRidden,
                    onSubmitRouteGuideComment = onSubmitRouteGuideComment,
                    onDeleteRouteGuideComment = onDeleteRouteGuideComment,
                    onLoadRouteGuides = onLoadRouteGuides,
                    onLoadMoreRouteGuides = onLoadMoreRouteGuides,
                    onSelectRouteGuideProvince = onSelectRouteGuideProvince,
                    onSelectRouteGuideCity = onSelectRouteGuideCity,
                    onSelectRouteGuideSort = onSelectRouteGuideSort,
                    onSelectRouteGuideFilter = onSelectRouteGuideFilter,
                    onCreateRouteGuide = onCreateRouteGuide,
                    onUpdateRouteGuide = onUpdateRouteGuide,
                    onRefreshRouteGuideRegions = onRefreshRouteGuideRegions,
                    onSuggestRouteGuideTracks = onSuggestRouteGuideTracks,
                    onSearchRouteGuideTracks = onSearchRouteGuideTracks,
                    onReportRouteGuide = onReportRouteGuide,
                    onShareToRouteGuideWechat = onShareToRouteGuideWechat,
                    activeDetail = detailActive,
                    diaryListState = diaryListState,
                    onUploadAllPendingTracks = onUploadAllPendingTracks,
                    onDeleteTracks = onDeleteTracks,
                    onDeleteCloudTracks = onDeleteCloudTracks,
                    onMergeTracks = onMergeTracks,
                    showsAllTracksMap = showsAllTracksMap,
                    showsPOIMap = showsPOIMap,
                    onRefreshCreditAccount = onRefreshCreditAccount,
                    showsRideStats = showsRideStats,
                    downloadsCollapsed = downloadsCollapsed,
                    onToggleAutoUpload = onToggleAutoUpload,
                    onDismissAutoUploadPrompt = onDismissAutoUploadPrompt,
                    onImportGpx = onImportGpx,
                    currentRecordingTrack = currentRecordingTrack,
                    onRefreshPermission = onRefreshPermission,
                    showsGuestLoginConfirmation = showsGuestLoginConfirmation,
                    onPauseRecording = onPauseRecording,
                    onResumeRecording = onResumeRecording,
                    onStopRecording = onStopRecording,
                    onDiscardRecording = onDiscardRecording,
                    onVoicePromptIntervalChanged = onVoicePromptIntervalChanged,
                    onAddLocalTextAnnotation = onAddLocalTextAnnotation,
                    discoverListState = discoverListState,
                    onRefresh = onRefresh,
                    onRefreshCreditRank = onRefreshCreditRank,
                    onRefreshLocation = onRefreshLocation,
                    onDiscoverFilterSelected = onDiscoverFilterSelected,
                    onSortSelected = onSortSelected,
                    onTagSelected = onTagSelected,
                    onClearRouteSearch = onClearRouteSearch,
                    onLoadMore = onLoadMore,
                    onLocationUpdated = onLocationUpdated,
                    onDistanceRangeSelected = onDistanceRangeSelected,
                    onCitySelected = onCitySelected,
                    onRefreshCities = onRefreshCities,
                    onBaseUrlChanged = onBaseUrlChanged,
                    onSignOutGuestSession = onSignOutGuestSession,
                    onRegisterMember = onRegisterMember,
                    onLoginMember = onLoginMember,
                    onRequestMemberVerificationCode = onRequestMemberVerificationCode,
                    onLoginMemberWithVerificationCode =
                        onLoginMemberWithVerificationCode,
                    onRequestMemberPasswordResetCode =
                        onRequestMemberPasswordResetCode,
                    onResetMemberPassword = onResetMemberPassword,
                    onRefreshMemberDevices = onRefreshMemberDevices,
                    onRevokeMemberDevice = onRevokeMemberDevice,
                    onRequestDeactivateAccountCode = onRequestDeactivateAccountCode,
                    onDeactivateMemberAccount = onDeactivateMemberAccount,
                    onConfirmGuestDataMigration = onConfirmGuestDataMigration,
                    onSkipGuestDataMigration = onSkipGuestDataMigration,
                    onReopenGuestDataMigration = onReopenGuestDataMigration,
                    onUpdateRiderGender = onUpdateRiderGender,
                    onChangePhoneNumber = onChangePhoneNumber,
                    onUpdateDisplayName = onUpdateDisplayName,
                    onUpdateDefaultVehicle = onUpdateDefaultVehicle,
                    onRefreshCloudTracks = onRefreshCloudTracks,
                    onSyncCloudTrack = onSyncCloudTrack,
                    onLoadMoreCloudTracks = onLoadMoreCloudTracks,
                    onSubmitBugFeedback = onSubmitBugFeedback,
                    onFetchBugFeedback = onFetchBugFeedback,
                    onReplyBugFeedback = onReplyBugFeedback,
                    onRequestChangePhoneCode = onRequestChangePhoneCode,
                    onChangePassword = onChangePassword,
                    onRequestChangePasswordCode =
                        onRequestChangePasswordCode,
                    onDismissPasswordHint = onDismissPasswordHint,
                    detail = fullScreenPublicDetail,
                    followTrackSourceTab = followTrackSourceTab,
                    selectedPublicFollowTrack = selectedPublicFollowTrack,
                    localTrackSourceTab = localTrackSourceTab,
                    profileSourceTab = profileSourceTab,
                    routeSearchSourceTab = routeSearchSourceTab,
                    detailFromRouteGuide = detailFromRouteGuide,
                    selectedPublicNearbyDistanceMeters = selectedPublicNearbyDistanceMeters,
                    detailSourceTab = detailSourceTab,
                    routeGuidesSourceTab = routeGuidesSourceTab,
                    onRefreshProfileTracks = onRefreshProfileTracks,
                    onSetUserFollow = onSetUserFollow,
                    onLoadMoreProfileTracks = onLoadMoreProfileTracks,
                    onCloseDetail = onCloseDetail,
                    onToggleLike = onToggleLike,
                    onToggleFavorite = onToggleFavorite,
                    onSubmitComment = onSubmitComment,
                    onDeleteComment = onDeleteComment,
                    onDownloadPublishedTrack = onDownloadPublishedTrack,
                    onReportContent = onReportContent,
                    onShareToWechat = onShareToWechat,
                    fullScreenMapTrack = fullScreenPoints,
                    fullScreenTextMarkers = fullScreenMarkers,
                    fullScreenPendingCoord = fullScreenPendingCoord,
                    fullScreenAnnotationCoord = fullScreenAnnotationCoord,
                    fullScreenAnnotationNote = fullScreenAnnotationNote,
                )
            }
        }
        // Shown whenever uiState has a message. Dismissing and confirming both call the same
        // callback. The dialog only goes away once uiState no longer has the message. It is drawn
        // after the Scaffold, so it appears over the page.
        uiState.interruptedRecordingMessage?.let { message ->
            AlertDialog(
                onDismissRequest = onDismissInterruptedRecordingMessage,
                confirmButton = {
                    TextButton(onClick = onDismissInterruptedRecordingMessage) {
                        // These labels are fixed strings in the code. The guest dialog below takes
                        // its title, message and confirm label from LocalizedMessages instead.
                        Text("知道了")
                    }
                },
                title = { Text("录制已中断") },
                text = {
                    Text(message)
                }
            )
        }
        // The flag is the same holder given to the page host, which can set it to open this
        // dialog. Every way out of the dialog below resets it to false.
        if (showsGuestLoginConfirmation.value) {
            // Tapping outside or pressing back while the dialog is open only clears the flag, and
            // guest mode is not started.
            AlertDialog(
                onDismissRequest = { showsGuestLoginConfirmation.value = false },
                title = {
                    Text(LocalizedMessages.guestLoginConfirmTitle)
                },
                text = {
                    Text(
                        text = LocalizedMessages.guestLoginConfirmMessage,
                        style = MaterialTheme.typography.bodyMedium,
                        color = appTextSecondary
                    )
                },
                confirmButton = {
                    Button(
                        onClick = {
                            showsGuestLoginConfirmation.value = false
                            onStartGuestMode()
                        }
                    ) {
                        // The confirm action clears the flag before calling onStartGuestMode, so
                        // the dialog is hidden whatever the callback does next.
                        Text(LocalizedMessages.guestLoginConfirmContinue)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showsGuestLoginConfirmation.value = false }) {
                        // Cancel does the same as dismissing: it clears the flag and starts
                        // nothing.
                        Text("取消")
                    }
                }
            )
        }
    }
}
