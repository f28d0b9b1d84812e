/*
 * Chooses what fills the main content area and draws the overlays and the full-screen map above
 * it. One of four sub-screens (route follow, local track detail, route search, route guides) is
 * shown in that priority order, otherwise the screen for the selected tab. Each sub-screen and
 * overlay appears only while its recorded source tab equals the selected tab, so switching tabs
 * hides it without losing it. All navigation state is held in MutableState values owned by the
 * caller and written directly by the callbacks built here. The full-screen map adds a tap,
 * confirm, then note-entry flow for placing text annotations on a local track.
 */
package com.elnedex.ridediary

import android.Manifest
import android.content.Context
import android.location.Location

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.map.FullScreenMapOsMdroid
import com.elnedex.ridediary.ui.map.MapTextMarker
import com.elnedex.ridediary.ui.map.ThumbnailRendererHost
import com.elnedex.ridediary.ui.screens.DiaryScreen
import com.elnedex.ridediary.ui.screens.DiscoverScreen
import com.elnedex.ridediary.ui.screens.LocalTrackDetailScreen
import com.elnedex.ridediary.ui.screens.MineScreen
import com.elnedex.ridediary.ui.screens.RecordScreen
import com.elnedex.ridediary.ui.screens.RouteFollowScreen
import com.elnedex.ridediary.ui.screens.RouteGuidesScreen
import com.elnedex.ridediary.ui.screens.RouteSearchScreen
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.nearbyDistanceMeters

import kotlin.math.hypot

/**
 * Keeps no state of its own: every flag, id and source tab is a MutableState passed in, and the
 * lambdas built here write them, so the caller's next recomposition decides which branch shows.
 * Most callbacks are passed straight through, while some are wrapped to bind a track id or to set
 * navigation state before they run. The permission request and app-settings lambdas are built
 * twice with the same content, once for the follow screen and once for the record screen.
 */
@Composable
internal fun RideDiaryAppScaffoldContent(
    innerPadding: PaddingValues,
    fullScreenMapTrack: List<TrackPoint>?,
    selectedTab: AppTab,
    selectedFollowTrack: LocalRideTrack?,
    uiState: RideDiaryUiState,
    followLocation: Location?,
    hasStartedFollow: MutableState<Boolean>,
    isTracking: MutableState<Boolean>,
    isHeadingUp: MutableState<Boolean>,
    keepScreenOn: MutableState<Boolean>,
    selectedFollowTrackId: MutableState<String?>,
    onStartRecording: () -> Unit,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    selectedLocalTrack: LocalRideTrack?,
    selectedLocalTrackId: MutableState<String?>,
    onUploadTrack: (String) -> Unit,
    fullScreenMapSource: MutableState<String?>,
    onUpdateLocalSubtitle: (String, String) -> Unit,
    onUpdateLocalRouteDetail: (String, String) -> Unit,
    onUpdateLocalTags: (String, List<String>) -> Unit,
    onPublishLocalTrack: (String, Int, Int, String) -> Unit,
    onUnpublishLocalTrack: (String) -> Unit,
    onDismissSharePublishFailure: (String) -> Unit,
    onUpdateLocalAnnotation: (String, String, String) -> Unit,
    onDeleteLocalAnnotation: (String, String) -> Unit,
    onSyncTrackMetadata: (String) -> Unit,
    selectedProfileOwnerId: MutableState<String?>,
    profileOverDetail: MutableState<Boolean>,
    showsRouteSearch: MutableState<Boolean>,
    onTrackSelected: (String) -> Unit,
    onSearch: (String) -> Unit,
    onLoadMoreSearch: () -> Unit,
    showsRouteGuides: MutableState<Boolean>,
    onOpenRouteGuide: (String) -> Unit,
    onCloseRouteGuide: () -> Unit,
    onToggleRouteGuideLike: () -> Unit,
    onToggleRouteGuideRidden: () -> Unit,
    onSubmitRouteGuideComment: (String, String?) -> Unit,
    onDeleteRouteGuideComment: (String) -> Unit,
    onLoadRouteGuides: () -> Unit,
    onLoadMoreRouteGuides: () -> Unit,
    onSelectRouteGuideProvince: (String?) -> Unit,
    onSelectRouteGuideCity: (String?) -> Unit,
    onSelectRouteGuideSort: (String) -> Unit,
    onSelectRouteGuideFilter: (String) -> Unit,
    onCreateRouteGuide: (String, String, String, String, List<String>, () -> Unit) -> Unit,
    onUpdateRouteGuide: (String, String, String, String, String, List<String>, () -> Unit) -> Unit,
    onRefreshRouteGuideRegions: () -> Unit,
    onSuggestRouteGuideTracks: (String, String, String) -> Unit,
    onSearchRouteGuideTracks: (String) -> Unit,
    onReportRouteGuide: (String) -> Unit,
    onShareToRouteGuideWechat: (String, String) -> Unit,
    activeDetail: Boolean,
    diaryListState: LazyListState,
    onUploadAllPendingTracks: () -> Unit,
    onDeleteTracks: (Set<String>) -> Unit,
    onDeleteCloudTracks: (Set<String>) -> Unit,
    onMergeTracks: (Set<String>, Boolean) -> Unit,
    showsAllTracksMap: MutableState<Boolean>,
    showsPOIMap: MutableState<Boolean>,
    onRefreshCreditAccount: () -> Unit,
    showsRideStats: MutableState<Boolean>,
    downloadsCollapsed: MutableState<Boolean>,
    onToggleAutoUpload: (Boolean) -> Unit,
    onDismissAutoUploadPrompt: () -> Unit,
    onImportGpx: (LocalRideTrack) -> Unit,
    currentRecordingTrack: LocalRideTrack?,
    onRefreshPermission: () -> Unit,
    showsGuestLoginConfirmation: MutableState<Boolean>,
    onPauseRecording: () -> Unit,
    onResumeRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onDiscardRecording: () -> Unit,
    onVoicePromptIntervalChanged: (Long) -> Unit,
    onAddLocalTextAnnotation: (String, String, Double, Double) -> Unit,
    discoverListState: LazyListState,
    onRefresh: () -> Unit,
    onRefreshCreditRank: (String?) -> Unit,
    onRefreshLocation: () -> Unit,
    onDiscoverFilterSelected: (String) -> Unit,
    onSortSelected: (String) -> Unit,
    onTagSelected: (String?) -> Unit,
    onClearRouteSearch: () -> Unit,
    onLoadMore: () -> Unit,
    onLocationUpdated: (Location) -> Unit,
    onDistanceRangeSelected: (Int?) -> Unit,
    onCitySelected: (String?) -> Unit,
    onRefreshCities: () -> Unit,
    onBaseUrlChanged: (String) -> Unit,
    onSignOutGuestSession: () -> Unit,
    onRegisterMember: (String, String) -> Unit,
    onLoginMember: (String, String) -> Unit,
    onRequestMemberVerificationCode: (String) -> Unit,
    onLoginMemberWithVerificationCode: (String, String) -> Unit,
    onRequestMemberPasswordResetCode: (String) -> Unit,
    onResetMemberPassword: (String, String, String) -> Unit,
    onRefreshMemberDevices: () -> Unit,
    onRevokeMemberDevice: (String) -> Unit,
    onRequestDeactivateAccountCode: (String) -> Unit,
    onDeactivateMemberAccount: (String, String) -> Unit,
    onConfirmGuestDataMigration: () -> Unit,
    onSkipGuestDataMigration: () -> Unit,
    onReopenGuestDataMigration: () -> Unit,
    onUpdateRiderGender: (String) -> Unit,
    onChangePhoneNumber: (String, String, String, String) -> Unit,
    onUpdateDisplayName: (String) -> Unit,
    onUpdateDefaultVehicle: (String?, String?, String?) -> Unit,
    onRefreshCloudTracks: () -> Unit,
    onSyncCloudTrack: (String) -> Unit,
    onLoadMoreCloudTracks: () -> Unit,
    onSubmitBugFeedback: (String) -> Unit,
    onFetchBugFeedback: () -> Unit,
    onReplyBugFeedback: (String, String) -> Unit,
    onRequestChangePhoneCode: (String) -> Unit,
    onChangePassword: (String, String, String) -> Unit,
    onRequestChangePasswordCode: () -> Unit,
    onDismissPasswordHint: () -> Unit,
    detail: PublicTrackDetail?,
    followTrackSourceTab: MutableState<AppTab?>,
    selectedPublicFollowTrack: MutableState<LocalRideTrack?>,
    localTrackSourceTab: MutableState<AppTab?>,
    profileSourceTab: MutableState<AppTab?>,
    routeSearchSourceTab: MutableState<AppTab?>,
    detailFromRouteGuide: MutableState<Boolean>,
    selectedPublicNearbyDistanceMeters: MutableState<Double?>,
    detailSourceTab: MutableState<AppTab?>,
    routeGuidesSourceTab: MutableState<AppTab?>,
    onRefreshProfileTracks: (String) -> Unit,
    onSetUserFollow: (String, Boolean) -> Unit,
    onLoadMoreProfileTracks: () -> Unit,
    onCloseDetail: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSubmitComment: (String, String?) -> Unit,
    onDeleteComment: (String) -> Unit,
    onDownloadPublishedTrack: (String) -> Unit,
    onReportContent: (String, String, String) -> Unit,
    onShareToWechat: (String, String) -> Unit,
    fullScreenTextMarkers: List<MapTextMarker>,
    fullScreenPendingCoord: MutableState<Pair<Double, Double>?>,
    fullScreenAnnotationCoord: MutableState<Pair<Double, Double>?>,
    fullScreenAnnotationNote: MutableState<String>,
) {
    // Holds the tab content and the profile and detail overlays inside innerPadding. The
    // full-screen map further down is emitted after this Box and outside it, so it uses status and
    // navigation bar padding instead of innerPadding.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
    ) {
        // 缩略图渲染宿主仅在日记页与发现页激活
        ThumbnailRendererHost(
            mapActive = selectedTab == AppTab.DIARY || selectedTab == AppTab.DISCOVER,
        )
        // The first matching branch wins. Example: a follow track and a local track both opened
        // from DIARY show only the follow screen. On DISCOVER neither source tab matches, so the
        // tab screen shows, and both selections come back on returning to DIARY.
        when {
            // This condition is repeated as showsFollowScreen further down, where it suppresses
            // the overlays, so the two must stay the same.
            selectedFollowTrack != null && followTrackSourceTab.value == selectedTab -> {
                // isCurrentlyRecording reads uiState.currentRecordingTrack, not the
                // currentRecordingTrack parameter, and is true only when that track exists and is
                // recording or paused. onBack clears the follow id, the public follow track and
                // the source tab, and resets hasStartedFollow and isTracking, so the next follow
                // starts from a stopped state.
                RouteFollowScreen(
                    track = selectedFollowTrack,
                    showMetrics = uiState.hasLocationPermission,
                    isCurrentlyRecording = uiState.currentRecordingTrack != null &&
                        (uiState.currentRecordingTrack!!.isRecording || uiState.currentRecordingTrack!!.isPaused),
                    hasStartedFollow = hasStartedFollow.value,
                    isFollowing = isTracking.value,
                    isHeadingUp = isHeadingUp.value,
                    keepScreenOn = keepScreenOn.value,
                    currentLocation = followLocation,
                    onSetHasStartedFollow = { hasStartedFollow.value = it },
                    onSetIsTracking = { isTracking.value = it },
                    onSetIsHeadingUp = { isHeadingUp.value = it },
                    onSetKeepScreenOn = { keepScreenOn.value = it },
                    onBack = {
                        selectedFollowTrackId.value = null
                        selectedPublicFollowTrack.value = null
                        followTrackSourceTab.value = null
                        hasStartedFollow.value = false
                        isTracking.value = false
                    },
                    onStartRecording = onStartRecording,
                    onRequestPermission = {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ),
                        )
                    },
                    onOpenSettings = {
                        val intent =
                            android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            ).apply {
                                // A "package:" URI with this app's package name opens the system
                                // settings page for this app, where permissions denied for good
                                // can be granted by hand.
                                data = android.net.Uri.parse("package:${context.packageName}")
                            }
                        context.startActivity(intent)
                    },
                )
            }
            // Local track detail. Every callback below is bound to selectedLocalTrack.id, so the
            // detail screen never handles the id itself.
            selectedLocalTrack != null && localTrackSourceTab.value == selectedTab -> {
                // Only the exact session role "member" counts as logged in. A guest or any other
                // role is false, which also makes isUploadedByOtherUser false.
                val isLoggedIn = uiState.currentSessionRole == "member"
                // isUploadedByOtherUser needs a non-blank uploader id that differs from
                // currentGuestUserId. A null or blank uploader id never locks the track.
                val uploaderUserId = selectedLocalTrack.uploadedByUserId
                // 会员查看由其他用户上传的轨迹
                val isUploadedByOtherUser = isLoggedIn &&
                    !uploaderUserId.isNullOrBlank() &&
                    uploaderUserId != uiState.currentGuestUserId
                // The upload, publish, unpublish and metadata flags each test whether this track's
                // id is in the matching in-flight id set of uiState.
                val isUploading = uiState.uploadingTrackIds.contains(selectedLocalTrack.id)
                // 本地轨迹已分享或已发布到云端时展示已分享状态
                val isPublished = selectedLocalTrack.isShared || uiState.publishedLocalTrackIds.contains(selectedLocalTrack.id)
                // isPublishing and isUnpublishing are merged into the screen's single busy flag,
                // so either operation shows the same busy state.
                val isPublishing = uiState.publishingTrackIds.contains(selectedLocalTrack.id)
                val isUnpublishing = uiState.unpublishingTrackIds.contains(selectedLocalTrack.id)
                // 从发布列表中查找对应的云端轨迹
                val publishedTrackForFavorite = uiState.tracks.firstOrNull { it.id == selectedLocalTrack.id }
                // Passed as isTogglingAnnotations, because onToggleAnnotations runs
                // onSyncTrackMetadata for this track.
                val isSyncingMetadata = uiState.syncingMetadataTrackIds.contains(selectedLocalTrack.id)
                // 分享发布失败提示：仅取属于当前轨迹的提示文本
                val shareFailure = uiState.sharePublishFailure
                // A failure message that belongs to a different track id becomes null, so one
                // track's publish error is not shown on another track's detail.
                val shareFailureMessage = shareFailure
                    ?.takeIf { it.trackId == selectedLocalTrack.id }
                    ?.message
                // isRemoteUploaded matches on id in cloudTracks, while publishedTrack matches on
                // id in the public tracks list. onOpenMap sets the map source to "local", which
                // turns on the annotation flow and the local totals in the full-screen map.
                // onOpenSharer opens a profile with profileOverDetail false, so the profile is
                // drawn under any detail overlay.
                LocalTrackDetailScreen(
                    track = selectedLocalTrack,
                    isLoggedIn = isLoggedIn,
                    isLockedForOtherMember = isUploadedByOtherUser,
                    isUploading = isUploading,
                    statusMessage = uiState.errorMessage,
                    message = shareFailureMessage,
                    trackTagGroups = uiState.trackTagGroups,
                    isRemoteUploaded = uiState.cloudTracks.any { it.id == selectedLocalTrack.id },
                    isPublished = isPublished,
                    isPublishing = isPublishing || isUnpublishing,
                    publishedTrack = publishedTrackForFavorite,
                    onBack = {
                        selectedLocalTrackId.value = null
                        localTrackSourceTab.value = null
                    },
                    onUpload = { onUploadTrack(selectedLocalTrack.id) },
                    onOpenMap = { fullScreenMapSource.value = "local" },
                    onOpenRouteFollow = {
                        // 至少两个轨迹点才能跟骑
                        if (selectedLocalTrack.points.size >= 2) {
                            // Clearing the public follow track leaves the local id as the only
                            // follow selection. This only runs when the track has at least two
                            // points; with fewer, the tap does nothing.
                            selectedPublicFollowTrack.value = null
                            selectedFollowTrackId.value = selectedLocalTrack.id
                            // Recording the current tab as the follow source makes the follow
                            // branch match on this tab, and it takes priority over this detail
                            // branch.
                            followTrackSourceTab.value = selectedTab
                        }
                    },
                    onUpdateSubtitle = { onUpdateLocalSubtitle(selectedLocalTrack.id, it) },
                    onUpdateRouteDetail = { onUpdateLocalRouteDetail(selectedLocalTrack.id, it) },
                    onUpdateTags = { onUpdateLocalTags(selectedLocalTrack.id, it) },
                    onPublish = { style, visibility, notesNarrative ->
                        onPublishLocalTrack(selectedLocalTrack.id, style, visibility, notesNarrative)
                    },
                    onUnpublish = { onUnpublishLocalTrack(selectedLocalTrack.id) },
                    onDismissShareFailure = { onDismissSharePublishFailure(selectedLocalTrack.id) },
                    onUpdateAnnotation = { annotationId, note ->
                        onUpdateLocalAnnotation(selectedLocalTrack.id, annotationId, note)
                    },
                    onDeleteAnnotation = { annotationId ->
                        onDeleteLocalAnnotation(selectedLocalTrack.id, annotationId)
                    },
                    onToggleAnnotations = { onSyncTrackMetadata(selectedLocalTrack.id) },
                    isTogglingAnnotations = isSyncingMetadata,
                    onOpenSharer = {
                        selectedProfileOwnerId.value = it
                        profileOverDetail.value = false
                        profileSourceTab.value = selectedTab
                    },
                    currentUserId = uiState.currentGuestUserId,
                )
            }
            // Route search, opened from DISCOVER after onClearRouteSearch. The local ids are
            // turned into a set so the screen can tell which results are already stored on the
            // device.
            showsRouteSearch.value && routeSearchSourceTab.value == selectedTab -> {
                // onOpenTrack sets detailFromRouteGuide false, the nearby distance and the detail
                // source tab before calling onTrackSelected, so the detail overlay matches this
                // tab as soon as detail loads. Opening an uploader profile uses profileOverDetail
                // false.
                RouteSearchScreen(
                    tracks = uiState.tracks,
                    trackDetailsById = uiState.trackDetailsById,
                    currentGuestUserId = uiState.currentGuestUserId,
                    localTrackIds = uiState.localTracks.map { it.id }.toSet(),
                    currentLocation = uiState.currentLocation,
                    searchResults = uiState.searchResults,
                    isSearching = uiState.isSearching,
                    isLoadingMore = uiState.isLoadingMoreSearch,
                    hasMore = uiState.hasMoreSearch,
                    onBack = {
                        showsRouteSearch.value = false
                        routeSearchSourceTab.value = null
                    },
                    onOpenTrack = { trackId, distanceMeters ->
                        detailFromRouteGuide.value = false
                        selectedPublicNearbyDistanceMeters.value = distanceMeters
                        detailSourceTab.value = selectedTab
                        onTrackSelected(trackId)
                    },
                    onOpenUploaderProfile = { ownerUserId ->
                        selectedProfileOwnerId.value = ownerUserId
                        profileOverDetail.value = false
                        profileSourceTab.value = selectedTab
                    },
                    onSearch = onSearch,
                    onLoadMore = onLoadMoreSearch,
                )
            }
            // Route guides list and guide pages. Because this branch comes before the tab screens,
            // it covers DISCOVER until onBack clears both values.
            showsRouteGuides.value && routeGuidesSourceTab.value == selectedTab -> {
                // Null filter becomes "all", and a null body or search query becomes an empty
                // string, since the outer callbacks take non-null strings. onOpenTrack marks the
                // detail as coming from a route guide. It takes the track from the loaded detail
                // first and the public list second, and computes the distance only when one is
                // found, otherwise null. backDisabled follows activeDetail.
                RouteGuidesScreen(
                    uiState = uiState,
                    onBack = {
                        showsRouteGuides.value = false
                        routeGuidesSourceTab.value = null
                    },
                    onOpenGuide = onOpenRouteGuide,
                    onCloseGuide = onCloseRouteGuide,
                    onToggleLike = onToggleRouteGuideLike,
                    onToggleRidden = onToggleRouteGuideRidden,
                    onSubmitComment = onSubmitRouteGuideComment,
                    onDeleteComment = onDeleteRouteGuideComment,
                    onLoadGuides = onLoadRouteGuides,
                    onLoadMoreGuides = onLoadMoreRouteGuides,
                    onSelectProvince = onSelectRouteGuideProvince,
                    onSelectCity = onSelectRouteGuideCity,
                    onSelectSort = onSelectRouteGuideSort,
                    onSelectFilter = { onSelectRouteGuideFilter(it ?: "all") },
                    onCreateGuide = onCreateRouteGuide,
                    onUpdateGuide = onUpdateRouteGuide,
                    onRefreshRegions = onRefreshRouteGuideRegions,
                    onSuggestTracks = { city, title, body -> onSuggestRouteGuideTracks(city, title, body.orEmpty()) },
                    onSearchTracks = { onSearchRouteGuideTracks(it.orEmpty()) },
                    onOpenTrack = { trackId ->
                        detailFromRouteGuide.value = true
                        // 优先使用已加载的详情，其次从发布列表中查找
                        val trackDetail = uiState.trackDetailsById[trackId]
                        val track = trackDetail?.track ?: uiState.tracks.firstOrNull { it.id == trackId }
                        selectedPublicNearbyDistanceMeters.value =
                            track?.let { nearbyDistanceMeters(uiState.currentLocation, it, trackDetail?.points) }
                        detailSourceTab.value = selectedTab
                        onTrackSelected(trackId)
                    },
                    onReport = onReportRouteGuide,
                    onReplyComment = onShareToRouteGuideWechat,
                    backDisabled = activeDetail,
                )
            }
            else -> {
                // Reached only when no sub-screen matches the selected tab. Screens that open a
                // sub-screen record selectedTab as its source tab, so it comes back on the same
                // tab.
                when (selectedTab) {
                    // Diary tab. The map, POI and stats panels are shown from the caller's boolean
                    // states, which these lambdas set and clear.
                    AppTab.DIARY -> {
                        // Selecting a local track stores its id and DIARY as the source tab, so
                        // the local detail branch matches on the next composition.
                        DiaryScreen(
                            uiState = uiState,
                            listState = diaryListState,
                            onUploadTrack = onUploadTrack,
                            onUploadAllPendingTracks = onUploadAllPendingTracks,
                            onDeleteTracks = onDeleteTracks,
                            onDeleteCloudTracks = onDeleteCloudTracks,
                            onMergeTracks = onMergeTracks,
                            showAllTracksMap = showsAllTracksMap.value,
                            onOpenAllTracksMap = { showsAllTracksMap.value = true },
                            onCloseAllTracksMap = { showsAllTracksMap.value = false },
                            showPoiMap = showsPOIMap.value,
                            onOpenCloudSync = { showsPOIMap.value = true },
                            onClosePoiMap = { showsPOIMap.value = false },
                            onPoiMapBack = onRefreshCreditAccount,
                            onRetryImport = { showsRideStats.value = true },
                            showRideStats = showsRideStats.value,
                            onCloseStats = { showsRideStats.value = false },
                            onLocalTrackSelected = {
                                selectedLocalTrackId.value = it.id
                                localTrackSourceTab.value = selectedTab
                            },
                            collapseDownloaded = downloadsCollapsed.value,
                            onDownloadsCollapsedChange = { downloadsCollapsed.value = it },
                            onEnableAutoUpload = onToggleAutoUpload,
                            onDismissAutoUploadPrompt = onDismissAutoUploadPrompt,
                            onImportGpx = onImportGpx,
                        )
                    }
                    // Record tab. onRefreshLocation is bound to onRefreshPermission, and the
                    // permission request asks for fine location, coarse location and notifications
                    // in one launch.
                    AppTab.RECORD ->
                        RecordScreen(
                            uiState = uiState,
                            track = currentRecordingTrack,
                            onRefreshLocation = onRefreshPermission,
                            onRequestPermission = {
                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.POST_NOTIFICATIONS,
                                    ),
                                )
                            },
                            onOpenSettings = {
                                val intent =
                                    android.content.Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    ).apply {
                                        data = android.net.Uri.parse("package:${context.packageName}")
                                    }
                                context.startActivity(intent)
                            },
                            onStartRecording = {
                                // 尚无访客会话时先请求登录确认
                                if (uiState.currentGuestSessionId == null) {
                                    // With no guest session id, starting a recording only opens
                                    // the login confirmation and does not start it. The user has
                                    // to confirm there first.
                                    showsGuestLoginConfirmation.value = true
                                } else {
                                    // A session exists, so recording starts at once. Note
                                    // annotations added during recording are dropped when uiState
                                    // has no current recording track id.
                                    onStartRecording()
                                }
                            },
                            onPauseRecording = onPauseRecording,
                            onResumeRecording = onResumeRecording,
                            onStopRecording = onStopRecording,
                            onDiscardRecording = onDiscardRecording,
                            onVoicePromptIntervalChanged = onVoicePromptIntervalChanged,
                            onAddTextAnnotation = { note, lat, lon ->
                                uiState.currentRecordingTrack?.id?.let { trackId ->
                                    onAddLocalTextAnnotation(trackId, note, lat, lon)
                                }
                            },
                        )
                    // Discover tab. onOpenRouteSearch clears the previous search before showing
                    // the search screen, so old results are not shown. Opening a track sets
                    // detailFromRouteGuide false, the distance and the source tab, then calls
                    // onTrackSelected.
                    AppTab.DISCOVER ->
                        DiscoverScreen(
                            uiState = uiState,
                            listState = discoverListState,
                            onRefresh = onRefresh,
                            onRefreshCreditRank = onRefreshCreditRank,
                            onRefreshLocation = onRefreshLocation,
                            onFilterSelected = onDiscoverFilterSelected,
                            onSortSelected = onSortSelected,
                            onTagSelected = onTagSelected,
                            onOpenRouteSearch = {
                                onClearRouteSearch()
                                showsRouteSearch.value = true
                                routeSearchSourceTab.value = selectedTab
                            },
                            onOpenTrack = { trackId, distanceMeters ->
                                detailFromRouteGuide.value = false
                                selectedPublicNearbyDistanceMeters.value = distanceMeters
                                detailSourceTab.value = selectedTab
                                onTrackSelected(trackId)
                            },
                            onOpenUploaderProfile = { ownerId ->
                                selectedProfileOwnerId.value = ownerId
                                profileSourceTab.value = selectedTab
                                profileOverDetail.value = false
                            },
                            onLoadMore = onLoadMore,
                            onLocationUpdated = onLocationUpdated,
                            onDistanceRangeSelected = onDistanceRangeSelected,
                            onCitySelected = onCitySelected,
                            onRefreshCities = onRefreshCities,
                            onOpenRouteGuides = {
                                showsRouteGuides.value = true
                                routeGuidesSourceTab.value = selectedTab
                            },
                        )
                    // Mine tab. A null verification code for deactivation is passed on as an empty
                    // string, and onSetCloudEnabled shares onToggleAutoUpload with the diary's
                    // auto-upload prompt.
                    AppTab.MINE ->
                        MineScreen(
                            uiState = uiState,
                            onBaseUrlChanged = onBaseUrlChanged,
                            onSignOutGuestSession = onSignOutGuestSession,
                            onRequestGuestMode = { showsGuestLoginConfirmation.value = true },
                            onRegisterMember = onRegisterMember,
                            onLoginMember = onLoginMember,
                            onRequestMemberVerificationCode = onRequestMemberVerificationCode,
                            onLoginMemberWithVerificationCode = onLoginMemberWithVerificationCode,
                            onRequestMemberPasswordResetCode = onRequestMemberPasswordResetCode,
                            onResetMemberPassword = onResetMemberPassword,
                            onRefreshMemberDevices = onRefreshMemberDevices,
                            onRevokeMemberDevice = onRevokeMemberDevice,
                            onRequestDeactivateAccountCode = onRequestDeactivateAccountCode,
                            onDeactivateMemberAccount = { phone, code -> onDeactivateMemberAccount(phone, code.orEmpty()) },
                            onConfirmGuestDataMigration = onConfirmGuestDataMigration,
                            onSkipGuestDataMigration = onSkipGuestDataMigration,
                            onReopenGuestDataMigration = onReopenGuestDataMigration,
                            onUpdateRiderGender = onUpdateRiderGender,
                            onChangePhoneNumber = onChangePhoneNumber,
                            onUpdateDisplayName = onUpdateDisplayName,
                            onUpdateDefaultVehicle = onUpdateDefaultVehicle,
                            onRefreshCloudTracks = onRefreshCloudTracks,
                            onSyncCloudTrack = onSyncCloudTrack,
                            onDownloadCloudTrack = onLoadMoreCloudTracks,
                            onSubmitBugFeedback = onSubmitBugFeedback,
                            onFetchBugFeedback = onFetchBugFeedback,
                            onReplyBugFeedback = onReplyBugFeedback,
                            onSetCloudEnabled = onToggleAutoUpload,
                            onRequestChangePhoneCode = onRequestChangePhoneCode,
                            onChangePassword = onChangePassword,
                            onRequestChangePasswordCode = onRequestChangePasswordCode,
                            onDismissPasswordHint = onDismissPasswordHint,
                        )
                }
            }
        }

        // 用户主页覆盖层
        val profileOwnerId = selectedProfileOwnerId.value
        // The lambda captures uiState and the callbacks at creation. It is rebuilt when a key
        // changes, which includes any change to uiState or the selected tab. MutableState values
        // read inside it, such as the source tabs, stay live.
        val profileOverlay = remember(profileOwnerId, uiState, selectedTab) {
            // Stored as a composable lambda so the stacking code below can call it before or after
            // the detail overlay.
            @Composable {
                // profileOwnerId is also a remember key, so after the owner is cleared the lambda
                // is rebuilt and emits nothing.
                if (profileOwnerId != null) {
                    // Receives the MutableState holders themselves rather than their values, so
                    // the profile screen can reopen a detail or close itself by writing them.
                    ProfileOverlayContent(
                        selectedProfileOwnerId = selectedProfileOwnerId,
                        onRefreshCreditRank = onRefreshCreditRank,
                        onRefreshProfileTracks = onRefreshProfileTracks,
                        uiState = uiState,
                        profileOverDetail = profileOverDetail,
                        selectedTab = selectedTab,
                        onTrackSelected = onTrackSelected,
                        onSetUserFollow = onSetUserFollow,
                        onLoadMoreProfileTracks = onLoadMoreProfileTracks,
                        profileSourceTab = profileSourceTab,
                        detailFromRouteGuide = detailFromRouteGuide,
                        selectedPublicNearbyDistanceMeters = selectedPublicNearbyDistanceMeters,
                        detailSourceTab = detailSourceTab,
                    )
                }
            }
        }
        // 公共轨迹详情覆盖层
        val detailOverlay = remember(detail, uiState.localTracks, uiState.downloadingTrackIds) {
            // Rebuilt only when detail, the local track list or the downloading id set changes.
            // Other uiState fields are read from the uiState captured the last time one of those
            // keys changed.
            @Composable {
                // The trailing () invokes the composable that DetailOverlayContent returns, so the
                // overlay is emitted inside this lambda.
                DetailOverlayContent(
                    detail = detail,
                    uiState = uiState,
                    onCloseDetail = onCloseDetail,
                    onToggleLike = onToggleLike,
                    onToggleFavorite = onToggleFavorite,
                    onSubmitComment = onSubmitComment,
                    onDeleteComment = onDeleteComment,
                    onDownloadPublishedTrack = onDownloadPublishedTrack,
                    fullScreenMapSource = fullScreenMapSource,
                    selectedLocalTrackId = selectedLocalTrackId,
                    selectedFollowTrackId = selectedFollowTrackId,
                    selectedTab = selectedTab,
                    selectedProfileOwnerId = selectedProfileOwnerId,
                    profileOverDetail = profileOverDetail,
                    onRefreshPermission = onRefreshPermission,
                    onReportContent = onReportContent,
                    onShareToWechat = onShareToWechat,
                    detailFromRouteGuide = detailFromRouteGuide,
                    selectedPublicNearbyDistanceMeters = selectedPublicNearbyDistanceMeters,
                    detailSourceTab = detailSourceTab,
                    selectedPublicFollowTrack = selectedPublicFollowTrack,
                    followTrackSourceTab = followTrackSourceTab,
                    profileSourceTab = profileSourceTab,
                )()
            }
        }
        // The same test as the follow branch above. While it holds, neither overlay is drawn over
        // the follow screen.
        val showsFollowScreen = selectedFollowTrack != null && followTrackSourceTab.value == selectedTab
        // A profile opened from another tab stays selected but is hidden here until that tab is
        // selected again.
        val showsProfileOverlay = selectedProfileOwnerId.value != null && profileSourceTab.value == selectedTab
        // Needs both a loaded detail and a matching source tab. Detail loaded while another tab is
        // current stays hidden.
        val showsDetailOverlay = detail != null && detailSourceTab.value == selectedTab
        // 跟骑页面不叠加覆盖层；profileOverDetail 决定用户页与详情页的叠放顺序
        if (!showsFollowScreen) {
            // In a Box, children emitted later are drawn on top. With profileOverDetail true,
            // detail is emitted first, so the profile covers it; otherwise the detail covers the
            // profile.
            if (profileOverDetail.value) {
                if (showsDetailOverlay) detailOverlay()
                if (showsProfileOverlay) profileOverlay()
            } else {
                if (showsProfileOverlay) profileOverlay()
                if (showsDetailOverlay) detailOverlay()
            }
        }
    }

    // Drawn whenever a map track is given, whatever the selected tab and source tabs, and whether
    // or not the overlays are showing.
    fullScreenMapTrack?.let { mapTrack ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
        ) {
            // Only the "local" source enables annotation, the pending card and tap snapping. Any
            // other value, including "public", is treated as read-only.
            val isLocalSource = fullScreenMapSource.value == "local"
            // Totals come from the selected local track or from the public detail's track and fall
            // back to 0.0 when that object is missing.
            val totalDistanceMeters =
                if (isLocalSource) selectedLocalTrack?.totalDistanceMeters ?: 0.0
                else detail?.track?.totalDistanceMeters ?: 0.0
            // Uses the same local-or-public rule and 0.0 fallback as the distance.
            val durationSeconds =
                if (isLocalSource) selectedLocalTrack?.durationSeconds ?: 0.0
                else detail?.track?.durationSeconds ?: 0.0
            // For a local track, the route number is taken from a public track with the same id,
            // so it stays null until that id appears in uiState.tracks. Any source other than
            // "local" or "public" has no number.
            val routeNumber = when (fullScreenMapSource.value) {
                "local" -> uiState.tracks.firstOrNull { it.id == selectedLocalTrack?.id }?.routeNumber
                "public" -> detail?.track?.routeNumber
                else -> null
            }
            // onClose clears the source and both annotation coordinates, so reopening starts with
            // no card and no dialog. Taps are ignored unless the source is "local".
            FullScreenMapOsMdroid(
                points = mapTrack,
                textMarkers = fullScreenTextMarkers,
                onClose = {
                    fullScreenMapSource.value = null
                    fullScreenPendingCoord.value = null
                    fullScreenAnnotationCoord.value = null
                },
                onMapTap = { lat, lon ->
                    if (fullScreenMapSource.value == "local") {
                        // 点击位置吸附到最近的轨迹点
                        var nearestDistance = Double.MAX_VALUE
                        // Starts from the raw tap, so an empty track keeps the tap coordinate
                        // unchanged.
                        var snappedLat = lat
                        // Longitude is paired with the latitude above so both come from the same
                        // nearest point.
                        var snappedLon = lon
                        // Distance is measured in raw latitude and longitude degrees with hypot,
                        // not in meters. Because the comparison is strict, the first of two
                        // equally near points is kept.
                        for (point in mapTrack) {
                            // Example: a tap at (30.001, 120.002) is about 0.00224 from (30.0,
                            // 120.0) and 0.001 from (30.001, 120.003), so it snaps to the second
                            // point.
                            val distance = hypot(point.latitude - lat, point.longitude - lon)
                            // Only a strictly smaller distance replaces the current best.
                            // nearestDistance starts at Double.MAX_VALUE, so the first point is
                            // always accepted.
                            if (distance < nearestDistance) {
                                snappedLat = point.latitude
                                snappedLon = point.longitude
                                nearestDistance = distance
                            }
                        }
                        // Storing the snapped pair both marks the point on the map, through
                        // pendingAnnotationCoord, and shows the confirm card below.
                        fullScreenPendingCoord.value = snappedLat to snappedLon
                    }
                },
                showStats = true,
                showRouteNumber = true,
                totalDistanceMeters = totalDistanceMeters,
                durationSeconds = durationSeconds,
                routeNumber = routeNumber,
                allowsAnnotation = isLocalSource,
                pendingAnnotationCoord = fullScreenPendingCoord.value,
            )
            // 已选中标注位置：底部提示卡片，可继续添加标注或取消选择
            if (fullScreenPendingCoord.value != null && fullScreenMapSource.value == "local") {
                // The confirm card floats at the bottom centre, drawn over the map because it is
                // emitted after it inside the same Box.
                Column(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 20.dp)
                            .background(appSurface.copy(alpha = 0.95f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A fixed label telling the user that a location has been chosen.
                    Text(
                        text = "📍 已选择标注位置",
                        color = appTextPrimary,
                        fontSize = 14.sp,
                    )
                    // Small gap between the label and the action row.
                    Spacer(modifier = Modifier.height(4.dp))
                    // The add button and the dismiss mark sit in one row.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Moves the pending point to the annotation point and clears the pending
                        // one. The card then hides and the note dialog opens, starting from an
                        // empty note.
                        TextButton(
                            onClick = {
                                fullScreenAnnotationCoord.value = fullScreenPendingCoord.value
                                fullScreenAnnotationNote.value = ""
                                fullScreenPendingCoord.value = null
                            },
                        ) {
                            // Label for the button that moves on to note entry.
                            Text(text = "添加标注")
                        }
                        // Clears only the pending point. No dialog opens and nothing is saved.
                        Text(
                            text = "✕",
                            modifier =
                                Modifier
                                    .clickable { fullScreenPendingCoord.value = null }
                                    .padding(4.dp),
                            color = appTextSecondary,
                            fontSize = 16.sp,
                        )
                    }
                }
            }
            // 标注内容输入对话框
            val annotationCoord = fullScreenAnnotationCoord.value
            // annotationCoord is a local copy, so the save lambda uses the pair that opened this
            // dialog and gets non-null first and second values.
            if (annotationCoord != null) {
                // Tapping outside the dialog closes it like cancel. The note text is left as is,
                // but the next add clears it.
                AlertDialog(
                    onDismissRequest = { fullScreenAnnotationCoord.value = null },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val note = fullScreenAnnotationNote.value.trim()
                                val trackId = selectedLocalTrack?.id
                                if (note.isNotEmpty() && trackId != null) {
                                    // The note is trimmed first. A blank note or no selected local
                                    // track saves nothing, yet the dialog still closes on the next
                                    // line.
                                    onAddLocalTextAnnotation(trackId, note, annotationCoord.first, annotationCoord.second)
                                }
                                fullScreenAnnotationCoord.value = null
                            },
                        ) {
                            // Label for the save button.
                            Text(text = "保存")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { fullScreenAnnotationCoord.value = null }) {
                            // Cancel clears only the coordinate, the same as dismissing the
                            // dialog.
                            Text(text = "取消")
                        }
                    },
                    title = { Text(text = "添加位置标注") },
                    text = {
                        OutlinedTextField(
                            value = fullScreenAnnotationNote.value,
                            onValueChange = { fullScreenAnnotationNote.value = it },
                        )
                    },
                )
            }
        }
    }
}
