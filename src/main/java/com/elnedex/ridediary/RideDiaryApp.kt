/*
 * Builds the root screen from the view model's UI state: it remembers every navigation, selection
 * and overlay state, resolves the selected local and follow tracks from their ids, wires the
 * permission launcher and two effects, and finally constructs one RideDiaryAppContent and invokes
 * it. Callbacks come from three places: the parameters, bound view model references and Ref
 * function objects. Each bound one is created inside remember keyed on the view model, so it keeps
 * its identity across recompositions and is rebuilt only for a new view model. The content
 * receives the MutableState objects themselves and changes navigation by writing them.
 */
package com.elnedex.ridediary

import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * The app shell: holds the navigation state (tab, selections, overlays, full-screen map), binds the
 * view-model actions the start does not pass, and shows [RideDiaryAppContent].
 */
@Suppress("LongParameterList")
@Composable
internal fun RideDiaryApp(
    uiState: RideDiaryUiState,
    currentRecordingTrack: LocalRideTrack?,
    onDiscoverFilterSelected: (String) -> Unit,
    onSelectRouteGuideFilter: (String) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleRouteGuideLike: () -> Unit,
    onDiscardRecording: () -> Unit,
    onLoginMemberWithVerificationCode: (String, String) -> Unit,
    onSignOutGuestSession: () -> Unit,
    onUpdateRouteGuide: (String, String, String, String, String, List<String>, () -> Unit) -> Unit,
    onCreateRouteGuide: (String, String, String, String, List<String>, () -> Unit) -> Unit,
    onSubmitBugFeedback: (String) -> Unit,
    onFetchBugFeedback: () -> Unit,
    onReplyBugFeedback: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onOpenRouteGuide: (String) -> Unit,
    onLoadRouteGuides: () -> Unit,
    onDeleteTracks: (Set<String>) -> Unit,
    onShareToWechat: (String, String?) -> Unit,
    onShareToRouteGuideWechat: (String, String) -> Unit,
    viewModel: RideDiaryViewModel,
) {
    val context = LocalContext.current
    // The tab is the only navigation state kept with rememberSaveable, stored as its enum name. It
    // survives activity recreation and process restore, while every state held by plain remember
    // below resets to its initial value.
    val selectedTabName = rememberSaveable { mutableStateOf(AppTab.DIARY.name) }
    // AppTab.valueOf throws IllegalArgumentException for a name that no constant has, so every
    // write to selectedTabName must use an AppTab's name.
    val selectedTab = AppTab.valueOf(selectedTabName.value)
    // Local selections keep ids, not objects, so the tracks derived below are looked up in the
    // current uiState on each recomposition and pick up edits; if the track leaves the list, the
    // id stays set but resolves to null.
    val selectedLocalTrackId = remember { mutableStateOf<String?>(null) }
    val selectedFollowTrackId = remember { mutableStateOf<String?>(null) }
    // Holds a whole track rather than an id. While non-null it takes precedence over
    // selectedFollowTrackId even when that id is set, so a switch to a local follow must clear it
    // first, as trackAction does.
    val selectedPublicFollowTrack = remember { mutableStateOf<LocalRideTrack?>(null) }
    val selectedProfileOwnerId = remember { mutableStateOf<String?>(null) }
    val profileOverDetail = remember { mutableStateOf(false) }
    val fullScreenMapSource = remember { mutableStateOf<String?>(null) }
    // Both coordinate pairs start null; this function only hands them to the content and never
    // reads them itself.
    val fullScreenPendingCoord = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val fullScreenAnnotationCoord = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // The note starts as an empty string rather than null.
    val fullScreenAnnotationNote = remember { mutableStateOf("") }
    // All overlay flags start false. Because they use plain remember, an open overlay closes when
    // the activity is recreated, while the saved tab is restored.
    val showsRideStats = remember { mutableStateOf(false) }
    val showsPOIMap = remember { mutableStateOf(false) }
    val showsAllTracksMap = remember { mutableStateOf(false) }
    val showsRouteSearch = remember { mutableStateOf(false) }
    val showsRouteGuides = remember { mutableStateOf(false) }
    val showsGuestLoginConfirmation = remember { mutableStateOf(false) }
    // The source tab states start null and hold the AppTab an overlay was opened from; the
    // scaffold's list actions write the tab passed to them into one of these.
    val followTrackSourceTab = remember { mutableStateOf<AppTab?>(null) }
    val localTrackSourceTab = remember { mutableStateOf<AppTab?>(null) }
    val routeSearchSourceTab = remember { mutableStateOf<AppTab?>(null) }
    val routeGuidesSourceTab = remember { mutableStateOf<AppTab?>(null) }
    val detailSourceTab = remember { mutableStateOf<AppTab?>(null) }
    val profileSourceTab = remember { mutableStateOf<AppTab?>(null) }
    val detailFromRouteGuide = remember { mutableStateOf(false) }
    // Starts null, so no nearby distance is known until a list action stores one; it is passed to
    // the detail effect below together with detailFromRouteGuide.
    val selectedPublicNearbyDistanceMeters = remember { mutableStateOf<Double?>(null) }
    val hasStartedFollow = remember { mutableStateOf(false) }
    val isTracking = remember { mutableStateOf(false) }
    val isHeadingUp = remember { mutableStateOf(false) }
    val keepScreenOn = remember { mutableStateOf(false) }
    val downloadsCollapsed = remember { mutableStateOf(false) }
    // Remembered so the same host outlives recompositions; the error effect shows messages on it,
    // and the content receives the same instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // Both list states are hoisted above the tab content and use rememberLazyListState, which
    // saves the scroll position, so each list keeps its place while another tab is shown and
    // across recreation.
    val diaryListState = rememberLazyListState()
    val discoverListState = rememberLazyListState()
    // Read from the current configuration, so rotating the device recomposes with the new value
    // instead of a remembered one.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The recording track is looked up first, so its detail follows the live points.
    val selectedLocalTrack = selectedLocalTrackId.value?.let { id ->
        currentRecordingTrack?.takeIf { it.id == id } ?: uiState.localTracks.firstOrNull { it.id == id }
    }
    // A follow opened from a public detail carries its own track; otherwise the local id is used.
    val selectedFollowTrack = selectedPublicFollowTrack.value
        ?: selectedFollowTrackId.value?.let { id -> uiState.localTracks.firstOrNull { it.id == id } }

    // One remembered RefreshLocationPermissionStateRef serves three slots: the launcher's result
    // callback, onRefreshPermission and onRefreshLocation. All three therefore re-read the
    // permission state the same way.
    val refreshPermission = remember(viewModel) { RefreshLocationPermissionStateRef(viewModel) }
    // After the system dialog, whatever was granted is read back into the state.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refreshPermission() }

    // Errors show once in the snackbar, then are cleared.
    val dismissError = remember(viewModel) { DismissErrorMessageRef(viewModel) }
    // Keyed on the message text. A different message cancels the running effect, even
    // mid-snackbar, and starts a new one, while the same text set again with no change in between
    // does not relaunch it. showSnackbar suspends until the snackbar is dismissed or times out,
    // and only then is dismissError called; if the key changes first, the old coroutine is
    // cancelled and never dismisses its message.
    LaunchedEffect(uiState.errorMessage) {
        // A null message shows nothing and leaves the state as it is.
        uiState.errorMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            dismissError()
        }
    }
    // Read once into a local, so the effect key and the value passed into it are the same
    // snapshot.
    val detail = uiState.selectedDetail
    // Relaunches whenever the detail changes by equals, including a change to null; an unchanged
    // detail on recomposition does not rerun the overlay effect.
    LaunchedEffect(detail) {
        if (detail != null) {
            // The overlay effect gets the two MutableStates themselves, not their values, so it
            // can read or write the current route guide flag and nearby distance.
            mainActivityDetailOverlayEffect(uiState, detail, detailFromRouteGuide, selectedPublicNearbyDistanceMeters)
        }
    }

    // A new RideDiaryAppContent is built on every recomposition with the current values, while the
    // callbacks made inside remember stay the same objects. Example: a null plate and note reach
    // updateDefaultVehicle as two empty strings, while a null model id stays null.
    val content = RideDiaryAppContent(
        uiState = uiState,
        selectedLocalTrack = selectedLocalTrack,
        selectedFollowTrack = selectedFollowTrack,
        selectedTab = selectedTab,
        showsRideStats = showsRideStats,
        showsPOIMap = showsPOIMap,
        fullScreenAnnotationCoord = fullScreenAnnotationCoord,
        fullScreenPendingCoord = fullScreenPendingCoord,
        fullScreenMapSource = fullScreenMapSource,
        showsAllTracksMap = showsAllTracksMap,
        selectedFollowTrackId = selectedFollowTrackId,
        hasStartedFollow = hasStartedFollow,
        isTracking = isTracking,
        selectedLocalTrackId = selectedLocalTrackId,
        profileOverDetail = profileOverDetail,
        selectedProfileOwnerId = selectedProfileOwnerId,
        onCloseDetail = remember(viewModel) { CloseDetailRef(viewModel) },
        showsRouteSearch = showsRouteSearch,
        showsGuestLoginConfirmation = showsGuestLoginConfirmation,
        followTrackSourceTab = followTrackSourceTab,
        localTrackSourceTab = localTrackSourceTab,
        routeSearchSourceTab = routeSearchSourceTab,
        showsRouteGuides = showsRouteGuides,
        routeGuidesSourceTab = routeGuidesSourceTab,
        detailSourceTab = detailSourceTab,
        profileSourceTab = profileSourceTab,
        selectedPublicFollowTrack = selectedPublicFollowTrack,
        detailFromRouteGuide = detailFromRouteGuide,
        selectedPublicNearbyDistanceMeters = selectedPublicNearbyDistanceMeters,
        isLandscape = isLandscape,
        selectedTabName = selectedTabName,
        snackbarHostState = snackbarHostState,
        followLocation = uiState.currentLocation,
        isHeadingUp = isHeadingUp,
        keepScreenOn = keepScreenOn,
        onStartRecording = onStartRecording,
        permissionLauncher = permissionLauncher,
        context = context,
        onUploadTrack = remember(viewModel) { viewModel::uploadTrack },
        onUpdateLocalSubtitle = remember(viewModel) { UpdateLocalTrackSubtitleRef(viewModel) },
        onUpdateLocalRouteDetail = remember(viewModel) { UpdateLocalTrackRouteDetailRef(viewModel) },
        onUpdateLocalTags = remember(viewModel) { UpdateLocalTrackTagsRef(viewModel) },
        onPublishLocalTrack = remember(viewModel) { PublishLocalTrackRef(viewModel) },
        onUnpublishLocalTrack = remember(viewModel) { UnpublishLocalTrackRef(viewModel) },
        onDismissSharePublishFailure = remember(viewModel) { DismissSharePublishFailureRef(viewModel) },
        onUpdateLocalAnnotation = remember(viewModel) { UpdateLocalAnnotationRef(viewModel) },
        onDeleteLocalAnnotation = remember(viewModel) { DeleteLocalAnnotationRef(viewModel) },
        onSyncTrackMetadata = remember(viewModel) { SyncTrackMetadataRef(viewModel) },
        onTrackSelected = remember(viewModel) { OpenTrackRef(viewModel) },
        onSearch = remember(viewModel) { SearchTracksRef(viewModel) },
        onLoadMoreSearch = remember(viewModel) { LoadMoreSearchResultsRef(viewModel) },
        onOpenRouteGuide = onOpenRouteGuide,
        onCloseRouteGuide = remember(viewModel) { viewModel::closeRouteGuide },
        onToggleRouteGuideLike = onToggleRouteGuideLike,
        onToggleRouteGuideRidden = remember(viewModel) { viewModel::toggleRouteGuideRidden },
        onSubmitRouteGuideComment = remember(viewModel) { viewModel::submitRouteGuideComment },
        onDeleteRouteGuideComment = remember(viewModel) { viewModel::deleteRouteGuideComment },
        onLoadRouteGuides = onLoadRouteGuides,
        onLoadMoreRouteGuides = remember(viewModel) { LoadMoreRouteGuidesRef(viewModel) },
        onSelectRouteGuideProvince = remember(viewModel) { SelectRouteGuideProvinceRef(viewModel) },
        onSelectRouteGuideCity = remember(viewModel) { SelectRouteGuideCityFunction(viewModel) },
        onSelectRouteGuideSort = remember(viewModel) { SelectRouteGuideSortFunction(viewModel) },
        onSelectRouteGuideFilter = onSelectRouteGuideFilter,
        onCreateRouteGuide = onCreateRouteGuide,
        onUpdateRouteGuide = onUpdateRouteGuide,
        onRefreshRouteGuideRegions = remember(viewModel) { RefreshRouteGuideRegionsRef(viewModel) },
        onSuggestRouteGuideTracks = remember(viewModel) { viewModel::suggestRouteGuideTracks },
        onSearchRouteGuideTracks = remember(viewModel) { viewModel::searchRouteGuideTracks },
        onReportRouteGuide = remember(viewModel) { viewModel::reportRouteGuide },
        onShareToRouteGuideWechat = onShareToRouteGuideWechat,
        diaryListState = diaryListState,
        onUploadAllPendingTracks = remember(viewModel) { viewModel::uploadAllPendingTracks },
        onDeleteTracks = onDeleteTracks,
        onDeleteCloudTracks = remember(viewModel) { viewModel::deleteCloudTracks },
        onMergeTracks = remember(viewModel) { viewModel::mergeLocalTracks },
        onRefreshCreditAccount = remember(viewModel) { RefreshCreditAccountRef(viewModel) },
        downloadsCollapsed = downloadsCollapsed,
        onToggleAutoUpload = remember(viewModel) { viewModel::setAutoUploadEnabled },
        onDismissAutoUploadPrompt = remember(viewModel) { viewModel::dismissAutoUploadPrompt },
        onImportGpx = remember(viewModel) { ImportGpxTrackRef(viewModel) },
        currentRecordingTrack = currentRecordingTrack,
        onRefreshPermission = refreshPermission,
        onPauseRecording = remember(viewModel) { viewModel::pauseRecording },
        onResumeRecording = remember(viewModel) { viewModel::resumeRecording },
        onStopRecording = onStopRecording,
        onDiscardRecording = onDiscardRecording,
        onVoicePromptIntervalChanged = remember(viewModel) { viewModel::setRecordingVoicePromptIntervalMinutes },
        onAddLocalTextAnnotation = remember(viewModel) { AddLocalTrackTextAnnotationRef(viewModel) },
        discoverListState = discoverListState,
        onRefresh = onRefresh,
        onRefreshCreditRank = remember(viewModel) { RefreshCreditRankRef(viewModel) },
        onRefreshLocation = refreshPermission,
        onDiscoverFilterSelected = onDiscoverFilterSelected,
        onSortSelected = remember(viewModel) { SelectSortRef(viewModel) },
        onTagSelected = remember(viewModel) { SelectTagRef(viewModel) },
        onClearRouteSearch = remember(viewModel) { ClearRouteSearchRef(viewModel) },
        onLoadMore = remember(viewModel) { LoadMoreTracksRef(viewModel) },
        onLocationUpdated = remember(viewModel) { UpdateDiscoveryLocationRef(viewModel) },
        onDistanceRangeSelected = remember(viewModel) { UpdateDistanceRangeRef(viewModel) },
        onCitySelected = remember(viewModel) { SelectCityRef(viewModel) },
        onRefreshCities = remember(viewModel) { RefreshCitiesRef(viewModel) },
        onBaseUrlChanged = remember(viewModel) { UpdateBaseUrlReference(viewModel) },
        onSignOutGuestSession = onSignOutGuestSession,
        onRegisterMember = remember(viewModel) { RegisterMemberReference(viewModel) },
        onLoginMember = remember(viewModel) { LoginMemberReference(viewModel) },
        onRequestMemberVerificationCode = remember(viewModel) { RequestMemberVerificationCodeReference(viewModel) },
        onLoginMemberWithVerificationCode = onLoginMemberWithVerificationCode,
        onRequestMemberPasswordResetCode = remember(viewModel) { RequestMemberPasswordResetCodeReference(viewModel) },
        onResetMemberPassword = remember(viewModel) { ResetMemberPasswordReference(viewModel) },
        onRefreshMemberDevices = remember(viewModel) { RefreshMemberDevicesReference(viewModel) },
        onRevokeMemberDevice = remember(viewModel) { RevokeMemberDeviceReference(viewModel) },
        onRequestDeactivateAccountCode = remember(viewModel) { RequestDeactivateAccountCodeReference(viewModel) },
        onDeactivateMemberAccount = remember(viewModel) { DeactivateMemberAccountReference(viewModel) },
        onConfirmGuestDataMigration = remember(viewModel) { ConfirmGuestDataMigrationReference(viewModel) },
        onSkipGuestDataMigration = remember(viewModel) { SkipGuestDataMigrationReference(viewModel) },
        onReopenGuestDataMigration = remember(viewModel) { ReopenGuestDataMigrationPromptReference(viewModel) },
        onUpdateRiderGender = remember(viewModel) { UpdateRiderGenderReference(viewModel) },
        onChangePhoneNumber = remember(viewModel) { viewModel::changePhoneNumber },
        onUpdateDisplayName = remember(viewModel) { viewModel::updateDisplayName },
        // Plate and note may come back empty from the vehicle dialog.
        onUpdateDefaultVehicle = remember(viewModel) {
            { modelId: String?, plate: String?, note: String? ->
                viewModel.updateDefaultVehicle(modelId, plate.orEmpty(), note.orEmpty())
            }
        },
        onRefreshCloudTracks = remember(viewModel) { viewModel::refreshCloudTracks },
        onSyncCloudTrack = remember(viewModel) { viewModel::syncCloudTrackToLocal },
        onLoadMoreCloudTracks = remember(viewModel) { viewModel::loadMoreCloudTracks },
        onSubmitBugFeedback = onSubmitBugFeedback,
        onFetchBugFeedback = onFetchBugFeedback,
        onReplyBugFeedback = onReplyBugFeedback,
        onRequestChangePhoneCode = remember(viewModel) { viewModel::requestChangePhoneVerificationCode },
        onChangePassword = remember(viewModel) { viewModel::changePassword },
        onRequestChangePasswordCode = remember(viewModel) { viewModel::requestChangePasswordVerificationCode },
        onDismissPasswordHint = remember(viewModel) { DismissPasswordHintRef(viewModel) },
        onRefreshProfileTracks = remember(viewModel) { RefreshProfileTracksRef(viewModel) },
        onSetUserFollow = remember(viewModel) { SetUserFollowRef(viewModel) },
        onLoadMoreProfileTracks = remember(viewModel) { LoadMoreProfileTracksRef(viewModel) },
        onToggleLike = onToggleLike,
        onToggleFavorite = remember(viewModel) { ToggleFavoriteRef(viewModel) },
        onSubmitComment = remember(viewModel) { SubmitCommentReference(viewModel) },
        onDeleteComment = remember(viewModel) { DeleteCommentReference(viewModel) },
        onDownloadPublishedTrack = remember(viewModel) { DownloadPublishedTrackReference(viewModel) },
        onReportContent = remember(viewModel) { ReportContentReference(viewModel) },
        onShareToWechat = onShareToWechat,
        fullScreenAnnotationNote = fullScreenAnnotationNote,
        onDismissInterruptedRecordingMessage = remember(viewModel) { DismissInterruptedRecordingMessageRef(viewModel) },
        onStartGuestMode = remember(viewModel) { StartGuestModeReference(viewModel) },
    )
    // The content is invoked on each recomposition of this function with the freshly built object.
    content()
}
