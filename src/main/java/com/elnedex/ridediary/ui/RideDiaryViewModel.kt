/*
 * Acts as the one ViewModel behind the ride diary screens, holding a single MutableStateFlow of
 * RideDiaryUiState. Each feature use case (cloud sync, discovery, auth, track management,
 * recording, route guides) gets read lambdas and an updateState callback that merges its partial
 * StateUpdate into that state. Most public methods forward to one use case. The ViewModel itself
 * wires the GPS recorder callbacks, saves drafts and finished tracks through LocalRideTrackStore,
 * and schedules debounced automatic uploads when a network appears. Order matters: property
 * initializers run top to bottom, the use-case lambdas read _uiState only when called, and the
 * init block restores the session, migration flags and local tracks before it registers network
 * and activity callbacks, which onCleared unregisters.
 */
package com.elnedex.ridediary.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnedex.ridediary.auth.AuthUseCase
import com.elnedex.ridediary.discovery.DiscoveryUseCase
import com.elnedex.ridediary.location.RecordingVoicePromptController
import com.elnedex.ridediary.location.RideTrackForegroundService
import com.elnedex.ridediary.location.RideTrackRecorder
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.recording.RecordingUseCase
import com.elnedex.ridediary.routeguide.RouteGuideUseCase
import com.elnedex.ridediary.storage.LocalRideTrackStore
import com.elnedex.ridediary.sync.CloudSyncUseCase
import com.elnedex.ridediary.tracks.TrackManagementUseCase
import java.net.URI
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException

class RideDiaryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Counts the activities currently resumed across the whole application. onActivityResumed
     * raises it and onActivityPaused lowers it, and the recorder hears about foreground and
     * background only when the count moves to or from zero.
     */
    private var foregroundActivityCount = 0
    /**
     * Holds the pending delayed upload, so a newer network event can cancel it and restart the 10
     * second wait.
     */
    private var networkUploadDebounceJob: Job? = null
    /**
     * Also read outside this class within the module; the share-link methods and updateBaseUrl
     * call it directly instead of going through a use case.
     */
    internal val apiClient = RideDiaryApiClient(application)
    private val recorder = RideTrackRecorder(application)
    private val recordingVoicePrompts = RecordingVoicePromptController(application)
    internal val localTrackStore = LocalRideTrackStore(application)
    /**
     * getSystemService returns a nullable value, and the !! makes construction throw rather than
     * pass a null manager to CloudSyncUseCase and the network callback registration.
     */
    private val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
    /**
     * One SharedPreferences file backs the auto-upload flag, the auto-upload prompt dismissal and
     * the password hint dismissal. The initial state and the setters use the same key strings, so
     * a key renamed in only one place loses the stored value.
     */
    private val autoUploadPrefs = application.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)
    /**
     * CloudSyncUseCase never touches _uiState directly: it reads through these lambdas and writes
     * through updateState. The lambdas are evaluated on each call, so they see the current session
     * role, guest session id and pendingGuestDataMigrationSession rather than values captured at
     * construction.
     */
    private val cloudSync = CloudSyncUseCase(
        apiClient, localTrackStore, connectivityManager, viewModelScope,
        isMemberSession = { currentSessionIsMember() },
        hasGuestSessionId = { _uiState.value.currentGuestSessionId != null },
        isTrackLocked = { isTrackLockedForCurrentMember(it) },
        pendingMigrationSession = { pendingGuestDataMigrationSession },
        readTracks = { _uiState.value.localTracks },
        readCloudTracks = { _uiState.value.cloudTracks },
        updateState = { block ->
            _uiState.update { state ->
                val update = CloudSyncUseCase.StateUpdate().apply(block)
                // Each StateUpdate field is null when the use case did not set it, and the current
                // value is then kept, so this path can set errorMessage but never clear it; only
                // dismissErrorMessage does that. Set-valued fields such as uploadingTrackIds are
                // functions applied to the current set, so one coroutine adding an id composes
                // with another removing a different id. MutableStateFlow.update retries its lambda
                // when another writer got in first, so the StateUpdate is rebuilt from block on
                // every attempt.
                state.copy(
                    localTracks = update.localTracks ?: state.localTracks,
                    cloudTracks = update.cloudTracks ?: state.cloudTracks,
                    currentGuestUserId = update.currentGuestUserId ?: state.currentGuestUserId,
                    currentGuestSessionId = update.currentGuestSessionId ?: state.currentGuestSessionId,
                    uploadingTrackIds = update.uploadingTrackIds?.invoke(state.uploadingTrackIds)
                        ?: state.uploadingTrackIds,
                    isUploadingAllTracks = update.isUploadingAllTracks ?: state.isUploadingAllTracks,
                    uploadQueueCompletedCount = update.uploadQueueCompletedCount ?: state.uploadQueueCompletedCount,
                    uploadQueueTotalCount = update.uploadQueueTotalCount ?: state.uploadQueueTotalCount,
                    syncingCloudTrackIds = update.syncingCloudTrackIds?.invoke(state.syncingCloudTrackIds)
                        ?: state.syncingCloudTrackIds,
                    isRefreshingCloudTracks = update.isRefreshingCloudTracks ?: state.isRefreshingCloudTracks,
                    isLoadingMoreCloudTracks = update.isLoadingMoreCloudTracks ?: state.isLoadingMoreCloudTracks,
                    cloudHasMore = update.cloudHasMore ?: state.cloudHasMore,
                    errorMessage = update.errorMessage ?: state.errorMessage,
                )
            }
        },
        isAutoUploadEnabled = { _uiState.value.autoUploadEnabled },
    )
    /**
     * Discovery reads its own slice of the state plus the local, published and search track lists,
     * and writes through the same merge pattern. The explicit-null flags are an exception to that
     * pattern.
     */
    private val discovery = DiscoveryUseCase(
        apiClient, localTrackStore, viewModelScope,
        isMemberSession = { currentSessionIsMember() },
        readSelectedSort = { _uiState.value.selectedSort },
        readSelectedTag = { _uiState.value.selectedTag },
        readDiscoverFilter = { _uiState.value.discoverFilter },
        readSelectedDetail = { _uiState.value.selectedDetail },
        readTrackDetailsById = { _uiState.value.trackDetailsById },
        readTracks = { _uiState.value.localTracks },
        readPublishedTracks = { _uiState.value.tracks },
        readSearchResults = { _uiState.value.searchResults },
        updateState = { block ->
            _uiState.update { state ->
                val update = DiscoveryUseCase.StateUpdate().apply(block)
                // For selectedDetail, selectedTag, searchResults and selectedCity, the _…Set flags let the use
                // case write an explicit null. Every other field follows the null-means-unchanged
                // rule.
                state.copy(
                    tracks = update.tracks ?: state.tracks,
                    trackDetailsById = update.trackDetailsById ?: state.trackDetailsById,
                    selectedDetail = if (update._selectedDetailSet) update.selectedDetail else state.selectedDetail,
                    selectedSort = update.selectedSort ?: state.selectedSort,
                    selectedTag = if (update._selectedTagSet) update.selectedTag else state.selectedTag,
                    discoverFilter = update.discoverFilter ?: state.discoverFilter,
                    publishedLocalTrackIds = update.publishedLocalTrackIds ?: state.publishedLocalTrackIds,
                    trackTagGroups = update.trackTagGroups ?: state.trackTagGroups,
                    creditRankEntries = update.creditRankEntries ?: state.creditRankEntries,
                    creditRankErrorMessage = update.creditRankErrorMessage ?: state.creditRankErrorMessage,
                    currentCreditBalance = update.currentCreditBalance ?: state.currentCreditBalance,
                    currentGuestUserId = update.currentGuestUserId ?: state.currentGuestUserId,
                    currentGuestSessionId = update.currentGuestSessionId ?: state.currentGuestSessionId,
                    isLoading = update.isLoading ?: state.isLoading,
                    isLoadingMore = update.isLoadingMore ?: state.isLoadingMore,
                    isMutating = update.isMutating ?: state.isMutating,
                    isSearching = update.isSearching ?: state.isSearching,
                    isLoadingMoreSearch = update.isLoadingMoreSearch ?: state.isLoadingMoreSearch,
                    searchResults = if (update._searchResultsSet) update.searchResults else state.searchResults,
                    hasMore = update.hasMore ?: state.hasMore,
                    hasMoreSearch = update.hasMoreSearch ?: state.hasMoreSearch,
                    profileTracks = update.profileTracks ?: state.profileTracks,
                    profileHasMore = update.profileHasMore ?: state.profileHasMore,
                    profileIsLoading = update.profileIsLoading ?: state.profileIsLoading,
                    profileIsLoadingMore = update.profileIsLoadingMore ?: state.profileIsLoadingMore,
                    errorMessage = update.errorMessage ?: state.errorMessage,
                    cloudTracks = update.cloudTracks ?: state.cloudTracks,
                    localTracks = update.localTracks ?: state.localTracks,
                    selectedCity = if (update._selectedCitySet) update.selectedCity else state.selectedCity,
                    availableCities = update.availableCities ?: state.availableCities,
                )
            }
        },
    )
    /**
     * When a guest session starts, the credit account, the discovery tracks and the automatic
     * upload are refreshed in that order; a member sign-in refreshes the cloud tracks and credits.
     */
    private val auth = AuthUseCase(
        apiClient, viewModelScope,
        onSignedOut = { refreshCloudTracks(); cloudSync.triggerAutomaticUploadIfOnline() },
        onMemberSessionReady = { refreshCloudTracks(); discovery.refreshCreditAccount() },
        onGuestSessionReady = { discovery.refreshCreditAccount(); refreshTracks(); cloudSync.triggerAutomaticUploadIfOnline() },
        updateState = { block ->
            _uiState.update { state ->
                val update = AuthUseCase.StateUpdate().apply(block)
                // A StateUpdate with clearSession set wipes every identity field (user and session
                // ids, name, phone, gender, signature, vehicle, role, devices) and sets
                // currentHasPassword to false, whatever else the update carries. Messages,
                // feedback lists, isMutating and hasAvailableGuestDataMigration are still merged
                // normally. In hasPendingGuestDataMigration the && binds inside the else branch.
                // For example, if the update says true but every local track is downloaded or
                // fully uploaded (uploadedPointCount equal to pointCount), the result is false.
                state.copy(
                    currentGuestUserId = if (update.clearSession) {
                        null
                    } else {
                        update.currentGuestUserId ?: state.currentGuestUserId
                    },
                    currentGuestSessionId = if (update.clearSession) {
                        null
                    } else {
                        update.currentGuestSessionId ?: state.currentGuestSessionId
                    },
                    currentDisplayName = if (update.clearSession) {
                        null
                    } else {
                        update.currentDisplayName ?: state.currentDisplayName
                    },
                    currentPhoneNumber = if (update.clearSession) {
                        null
                    } else {
                        update.currentPhoneNumber ?: state.currentPhoneNumber
                    },
                    currentRiderGender = if (update.clearSession) {
                        null
                    } else {
                        update.currentRiderGender ?: state.currentRiderGender
                    },
                    currentSignature = if (update.clearSession) {
                        null
                    } else {
                        update.currentSignature ?: state.currentSignature
                    },
                    currentHasPassword = if (update.clearSession) {
                        false
                    } else {
                        update.currentHasPassword ?: state.currentHasPassword
                    },
                    currentDefaultVehicle = if (update.clearSession) {
                        null
                    } else {
                        update.currentDefaultVehicle ?: state.currentDefaultVehicle
                    },
                    currentSessionRole = if (update.clearSession) {
                        null
                    } else {
                        update.currentSessionRole ?: state.currentSessionRole
                    },
                    // Only flag a pending migration while some local track still has points to upload.
                    hasPendingGuestDataMigration = if (update.clearSession) false else (update.hasPendingGuestDataMigration
                        ?: state.hasPendingGuestDataMigration) &&
                        state.localTracks.any { it.uploadedPointCount < it.pointCount && !it.isDownloaded },
                    hasAvailableGuestDataMigration = update.hasAvailableGuestDataMigration
                        ?: state.hasAvailableGuestDataMigration,
                    memberDevices = if (update.clearSession) {
                        emptyList()
                    } else {
                        update.memberDevices ?: state.memberDevices
                    },
                    verificationCodeMessage = update.verificationCodeMessage ?: state.verificationCodeMessage,
                    bugFeedbackMessage = update.bugFeedbackMessage ?: state.bugFeedbackMessage,
                    bugFeedbackList = update.bugFeedbackList ?: state.bugFeedbackList,
                    replySendingFeedbackIds = update.replySendingFeedbackIds ?: state.replySendingFeedbackIds,
                    isMutating = update.isMutating ?: state.isMutating,
                    errorMessage = update.errorMessage ?: state.errorMessage,
                )
            }
        },
        onBeforeGuestDataMigration = { cloudSync.uploadAllPendingBlocking() },
    )
    /**
     * Track management receives cloudSync's blocking single-track upload through
     * uploadeSingleBlocking. After it reconciles, it calls discovery.reconcileAfterUpload, which
     * ties publishing, uploading and the discovery lists together through this ViewModel.
     */
    private val tracks = TrackManagementUseCase(
        apiClient, localTrackStore, viewModelScope,
        isMemberSession = { currentSessionIsMember() },
        readGuestUserId = { _uiState.value.currentGuestUserId },
        readGuestSessionId = { _uiState.value.currentGuestSessionId },
        readLocalTracks = { _uiState.value.localTracks },
        uploadeSingleBlocking = { trackId -> cloudSync.uploadSingleBlocking(trackId) },
        onReconciled = { discovery.reconcileAfterUpload() },
        updateState = { block ->
            _uiState.update { state ->
                val update = TrackManagementUseCase.StateUpdate().apply(block)
                // Uses the same null-means-unchanged merge, with the id-set fields again given as
                // transforms over the current sets. Through this path currentRecordingTrack can be
                // set but never cleared to null.
                state.copy(
                    localTracks = update.localTracks ?: state.localTracks,
                    publishingTrackIds = update.publishingTrackIds?.invoke(state.publishingTrackIds)
                        ?: state.publishingTrackIds,
                    unpublishingTrackIds = update.unpublishingTrackIds?.invoke(state.unpublishingTrackIds)
                        ?: state.unpublishingTrackIds,
                    publishedLocalTrackIds = update.publishedLocalTrackIds?.invoke(state.publishedLocalTrackIds)
                        ?: state.publishedLocalTrackIds,
                    syncingMetadataTrackIds = update.syncingMetadataTrackIds?.invoke(state.syncingMetadataTrackIds)
                        ?: state.syncingMetadataTrackIds,
                    sharePublishFailure = update.sharePublishFailure ?: state.sharePublishFailure,
                    downloadingTrackIds = update.downloadingTrackIds?.invoke(state.downloadingTrackIds)
                        ?: state.downloadingTrackIds,
                    errorMessage = update.errorMessage ?: state.errorMessage,
                    isMutating = update.isMutating ?: state.isMutating,
                    cloudTracks = update.cloudTracks ?: state.cloudTracks,
                    currentGuestUserId = update.currentGuestUserId ?: state.currentGuestUserId,
                    currentGuestSessionId = update.currentGuestSessionId ?: state.currentGuestSessionId,
                    currentRecordingTrack = update.currentRecordingTrack ?: state.currentRecordingTrack,
                )
            }
        },
    )

    // Created on first use, which is while the initial UI state is built.
    private val recording: RecordingUseCase by lazy {
        // The lazy is first resolved while _uiState's initializer calls hasLocationPermission and
        // lastKnownLocation. onTrackSaved replaces the whole localTracks list with the list it is
        // given rather than merging it.
        RecordingUseCase(
            recorder = recorder,
            voicePrompts = recordingVoicePrompts,
            localTrackStore = localTrackStore,
            scope = viewModelScope,
            onTrackSaved = { saved -> _uiState.update { it.copy(localTracks = saved) } },
            updateState = { block ->
                _uiState.update { state ->
                    val update = RecordingUseCase.StateUpdate().apply(block)
                    // Only these five fields can be written by the recording use case, and none
                    // can be reset to null through this path. interruptedRecordingMessage is
                    // cleared only by dismissInterruptedRecordingMessage.
                    state.copy(
                        currentRecordingTrack = update.currentRecordingTrack ?: state.currentRecordingTrack,
                        currentLocation = update.currentLocation ?: state.currentLocation,
                        recordingVoicePromptIntervalMinutes = update.recordingVoicePromptIntervalMinutes
                            ?: state.recordingVoicePromptIntervalMinutes,
                        errorMessage = update.errorMessage ?: state.errorMessage,
                        interruptedRecordingMessage = update.interruptedRecordingMessage
                            ?: state.interruptedRecordingMessage,
                    )
                }
            },
        )
    }
    /**
     * Unlike the other use cases, route guides get the whole state and a raw transform, so they
     * can change any field, including setting a field to null. They also get the same preferences
     * file used for auto upload.
     */
    private val routeGuide = RouteGuideUseCase(
        apiClient, viewModelScope,
        { currentSessionIsMember() },
        { _uiState.value },
        { block -> _uiState.update { block(it) } },
        autoUploadPrefs,
    )
    /**
     * The Handler posts to the main looper, the same thread on which activity lifecycle callbacks
     * run, so the counter and the delayed runnable are handled on one thread.
     */
    private val foregroundHandler = Handler(Looper.getMainLooper())
    /**
     * The count is checked again when the runnable runs, so background is signalled only if no
     * activity resumed during the delay.
     */
    private val goToBackgroundRunnable = Runnable {
        if (foregroundActivityCount == 0) {
            recorder.onAppBackground()
        }
    }
    /**
     * Both the arrival of a default network and its later validation schedule an upload, and the
     * debounce collapses a burst of such callbacks into one attempt.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleDebouncedUpload()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Capability changes that lack NET_CAPABILITY_VALIDATED are ignored, for example a
            // network that is connected but has not yet passed validation.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                scheduleDebouncedUpload()
            }
        }
    }
    /**
     * Builds the initial state from stored values. Preferences default to auto upload on and both
     * dismissals off. hasPendingGuestDataMigration needs a valid pending migration session and an
     * undismissed prompt, while hasAvailableGuestDataMigration needs only the session. localTracks
     * starts empty and is filled by the loading coroutine in init.
     */
    private val _uiState = MutableStateFlow(
        RideDiaryUiState(
            apiBaseUrl = apiClient.baseUrl,
            hasLocationPermission = recording.hasLocationPermission(),
            localTracks = emptyList(),
            currentLocation = recording.lastKnownLocation(),
            autoUploadEnabled = autoUploadPrefs.getBoolean("autoUploadEnabled", true),
            autoUploadPromptDismissed = autoUploadPrefs.getBoolean("autoUploadPromptDismissed", false),
            passwordHintDismissed = autoUploadPrefs.getBoolean("passwordHintDismissed", false),
            hasPendingGuestDataMigration = apiClient.loadValidPendingGuestDataMigrationSession() != null &&
                !apiClient.isGuestDataMigrationPromptDismissed(),
            hasAvailableGuestDataMigration = apiClient.loadValidPendingGuestDataMigrationSession() != null,
            currentRecordingTrack = null,
        )
    )
    /**
     * The read-only view that the UI collects. All writes go through _uiState, either here or in
     * the use-case updateState callbacks above.
     */
    val uiState: StateFlow<RideDiaryUiState> = _uiState.asStateFlow()
    /**
     * Updated on every recorder track update. uiState's currentRecordingTrack changes only on the
     * first and every 20th update, on pause and on finish. scheduleDebouncedUpload,
     * addLocalTrackTextAnnotation and pauseRecording read this flow, so they see the latest track
     * rather than the last saved snapshot.
     */
    private val _currentRecordingTrack = MutableStateFlow<LocalRideTrack?>(null)
    @Suppress("unused")
    val currentRecordingTrack: StateFlow<LocalRideTrack?> = _currentRecordingTrack.asStateFlow()
    /**
     * cloudSync reads this through its pendingMigrationSession lambda. init sets it once, and it
     * stays null when there is no valid pending session or its prompt was dismissed.
     */
    private var pendingGuestDataMigrationSession: GuestSession? = null
    /**
     * Assigned in init and kept as a field, so onCleared unregisters the same instance that was
     * registered.
     */
    private val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks

    init {
        activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            // A pending background runnable is cancelled first, so a pause followed within 500 ms
            // by a resume never reaches the recorder. onAppForeground fires only on the move from
            // zero to one.
            override fun onActivityResumed(activity: Activity) {
                foregroundHandler.removeCallbacks(goToBackgroundRunnable)
                if (foregroundActivityCount == 0) {
                    recorder.onAppForeground()
                }
                foregroundActivityCount++
            }

            override fun onActivityPaused(activity: Activity) {
                // The count is lowered before the zero check, so the last activity pausing is the
                // one that posts the runnable.
                foregroundActivityCount--
                // Short delay so switching between activities does not count as going to the background.
                if (foregroundActivityCount == 0) {
                    // For example, activity A pauses (count goes from 1 to 0 and the runnable is
                    // posted), then activity B resumes 200 ms later (the runnable is removed and
                    // the count is back to 1), so onAppBackground is never called.
                    foregroundHandler.postDelayed(goToBackgroundRunnable, 500L)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}
        }
        // Registered on the Application, which outlives this ViewModel, so onCleared must
        // unregister it or the Application keeps the ViewModel reachable.
        getApplication<Application>().registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // A stored, still-valid guest session fills the identity fields before anything reads
        // currentSessionRole, so currentSessionIsMember reflects the restored role from here on.
        val session = apiClient.loadValidGuestSession()
        if (session != null) {
            _uiState.update {
                it.copy(
                    currentGuestUserId = session.userId,
                    currentGuestSessionId = session.sessionId,
                    currentDisplayName = session.displayName,
                    currentRiderGender = session.riderGender,
                    currentSignature = session.signature,
                    currentPhoneNumber = session.phoneNumber,
                    currentDefaultVehicle = session.defaultVehicle,
                    currentSessionRole = session.role,
                    currentHasPassword = session.hasPassword,
                )
            }
        }
        // A new guest session is started only when there is neither a valid stored guest session
        // nor an expired stored member session. With an expired member session, no session is
        // started here.
        if (session == null && !apiClient.hasExpiredStoredMemberSession()) {
            auth.startGuestMode()
        }

        // Copies auth's verificationCooldowns into the UI state for as long as viewModelScope
        // lives.
        viewModelScope.launch {
            auth.verificationCooldowns.collect { cooldowns ->
                _uiState.update { it.copy(verificationCooldowns = cooldowns) }
            }
        }

        val pendingSession = apiClient.loadValidPendingGuestDataMigrationSession()
        // Null when there is no valid pending session or the user dismissed the migration prompt.
        // Otherwise it is the session cloudSync later reads.
        pendingGuestDataMigrationSession =
            if (pendingSession == null || apiClient.isGuestDataMigrationPromptDismissed()) null else pendingSession
        // When no valid pending migration session remains, both the stored session and the
        // dismissed flag are reset, so a later pending migration starts with its prompt
        // undismissed.
        if (apiClient.loadValidPendingGuestDataMigrationSession() == null) {
            apiClient.savePendingGuestDataMigrationSession(null)
            apiClient.setGuestDataMigrationPromptDismissed(false)
        }

        // The flag is set before the launch and cleared in finally, so it returns to false even
        // when loading or restoring the draft throws.
        RideTrackForegroundService.setDraftRecoveryInProgress(true)
        viewModelScope.launch {
            try {
                // restoreDraft runs only after the saved tracks are in state, and the pruning
                // below then sees both the loaded tracks and anything the draft restore added.
                val loaded = localTrackStore.loadTracks()
                _uiState.update { it.copy(localTracks = loaded) }
                recording.restoreDraft()
                // Drop recorded tracks that are too short to keep; downloaded tracks always stay.
                val kept = _uiState.value.localTracks.filter {
                    // For example, a recorded track with 50 points but 80 m is dropped, one with 2
                    // points and 150 m stays, and a downloaded track stays whatever its values.
                    // Duration is not checked here, unlike when a recording finishes.
                    it.isDownloaded || (it.pointCount >= 2 && it.totalDistanceMeters >= MIN_SAVED_DISTANCE_METERS)
                }
                // Storage is rewritten only when something was dropped, by comparing list sizes.
                if (kept.size != _uiState.value.localTracks.size) {
                    _uiState.update { it.copy(localTracks = kept) }
                    localTrackStore.saveTracks(kept)
                }
            } finally {
                RideTrackForegroundService.setDraftRecoveryInProgress(false)
            }
        }

        // A local counter captured by the recorder callback below. It counts updates for the whole
        // life of the ViewModel and is not reset when a new recording starts, so the 20-update
        // rhythm can carry over between recordings.
        var trackUpdateCount = 0
        recorder.onTrackUpdated = { track ->
            _currentRecordingTrack.value = track
            recording.refreshVoicePromptStatus()
            trackUpdateCount++
            // Persist on the first update and then on every 20th.
            if (trackUpdateCount % 20 == 0 || trackUpdateCount == 1) {
                // The active draft is written synchronously on this callback, while the whole
                // track list is saved in a coroutine that reads localTracks only when it runs.
                localTrackStore.saveActiveDraft(track)
                viewModelScope.launch {
                    localTrackStore.saveTracks(_uiState.value.localTracks)
                }
                // Any earlier copy of this track in localTracks is removed by id and the new one
                // appended, so the track being recorded appears once, at the end of the list.
                _uiState.update { state ->
                    state.copy(
                        localTracks = state.localTracks.filter { it.id != track.id } + track,
                        currentRecordingTrack = track,
                    )
                }
            }
        }
        recorder.onTrackFinished = { track ->
            var finished = track
            if (currentSessionIsMember()) {
                // In a member session the finished track is stamped with the current user id as
                // uploadedByUserId, which isTrackLockedForCurrentMember later compares against.
                finished = track.copy(uploadedByUserId = _uiState.value.currentGuestUserId)
            }
            localTrackStore.clearActiveDraft()
            _currentRecordingTrack.value = null
            _uiState.update { state ->
                val others = state.localTracks.filter { it.id != finished.id }
                // A finished track is kept only with at least 2 points, at least 100 m and at
                // least 60 s; otherwise it is removed from the list by id. For example, a 5-minute
                // ride of 90 m is dropped, and the save below writes the list without it.
                state.copy(
                    localTracks = if (finished.pointCount >= 2 &&
                        finished.totalDistanceMeters >= MIN_SAVED_DISTANCE_METERS &&
                        finished.durationSeconds >= MIN_SAVED_DURATION_SECONDS
                    ) {
                        others + finished
                    } else {
                        others
                    },
                    currentRecordingTrack = null,
                )
            }
            viewModelScope.launch {
                // Saves the list as it stands when the coroutine runs, after the update above.
                localTrackStore.saveTracks(_uiState.value.localTracks)
            }
        }
        // Every location fix from the recorder replaces currentLocation directly, with no
        // throttling here.
        recorder.onLocationChanged = { location ->
            _uiState.update { it.copy(currentLocation = location) }
        }
        // Sets a fixed error message when the recorder reports that it lacks location permission.
        recorder.onPermissionMissing = {
            _uiState.update {
                it.copy(errorMessage = "\u9700\u8981\u5b9a\u4f4d\u6743\u9650\u540e\u624d\u80fd\u5f00\u59cb\u8bb0\u5f55")
            }
        }
        // Called only after every recorder callback above is assigned, so anything the recorder
        // reports from here on reaches the state.
        recorder.restoreTrack(null)
        // Follows the system default network. onCleared unregisters the same callback object.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Makes one upload attempt at startup, separate from the network callback's debounce.
        cloudSync.triggerAutomaticUploadIfOnline()
        refreshTrackTags()
        // The credit account is refreshed at startup only when a valid guest session is stored.
        if (apiClient.loadValidGuestSession() != null) {
            discovery.refreshCreditAccount()
        }
    }

    /**
     * Starts, or restarts, a delayed automatic upload in response to network events.
     */
    private fun scheduleDebouncedUpload() {
        val current = _currentRecordingTrack.value
        // While the current track reports isRecording, network events schedule nothing and leave
        // any earlier pending job in place.
        if (current != null && current.isRecording) {
            return
        }
        // Cancelling the previous job restarts the wait. For example, events at 0 s and 3 s lead
        // to a single upload attempt at about 13 s.
        networkUploadDebounceJob?.cancel()
        networkUploadDebounceJob = viewModelScope.launch {
            delay(10_000L)
            cloudSync.triggerAutomaticUploadIfOnline()
        }
    }

    /**
     * The role must equal the exact string "member"; a null role, meaning no session, counts as
     * not a member.
     */
    private fun currentSessionIsMember(): Boolean = _uiState.value.currentSessionRole == "member"

    /**
     * A track is locked only in a member session, and only when it carries a non-blank uploader id
     * that differs from the current user. For example, with current user u1, a track uploaded by
     * u2 is locked, while one uploaded by u1, or with a blank or null uploader, is not.
     */
    private fun isTrackLockedForCurrentMember(track: LocalRideTrack): Boolean {
        if (!currentSessionIsMember()) {
            return false
        }
        val uploadedByUserId = track.uploadedByUserId ?: return false
        return uploadedByUserId.isNotBlank() && uploadedByUserId != _uiState.value.currentGuestUserId
    }

    /**
     * Undoes both registrations made in init and drops a pending background runnable before the
     * recording use case is released.
     */
    override fun onCleared() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        getApplication<Application>().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        foregroundHandler.removeCallbacks(goToBackgroundRunnable)
        // recording already exists by this point, because building the initial state created it.
        recording.release()
        super.onCleared()
    }

    /**
     * Refreshes the cloud track list through the sync use case. The auth callbacks also call this
     * on sign-out and on member sign-in.
     */
    fun refreshCloudTracks() {
        cloudSync.refreshCloudTracks()
    }

    fun loadMoreCloudTracks() {
        cloudSync.loadMoreCloudTracks()
    }

    fun syncCloudTrackToLocal(trackId: String) {
        cloudSync.syncCloudTrackToLocal(trackId)
    }

    fun uploadTrack(trackId: String) {
        cloudSync.uploadTrack(trackId)
    }

    fun uploadAllPendingTracks() {
        cloudSync.uploadAllPendingTracks()
    }

    /**
     * The value is written with apply before the state changes. cloudSync reads the flag through
     * isAutoUploadEnabled on each later trigger, not at construction.
     */
    fun setAutoUploadEnabled(enabled: Boolean) {
        autoUploadPrefs.edit().putBoolean("autoUploadEnabled", enabled).apply()
        _uiState.update { it.copy(autoUploadEnabled = enabled) }
    }

    fun dismissAutoUploadPrompt() {
        autoUploadPrefs.edit().putBoolean("autoUploadPromptDismissed", true).apply()
        _uiState.update { it.copy(autoUploadPromptDismissed = true) }
    }

    /**
     * Stored in the same preferences file as the auto-upload settings and read back only when the
     * ViewModel is built.
     */
    fun dismissPasswordHint() {
        autoUploadPrefs.edit().putBoolean("passwordHintDismissed", true).apply()
        _uiState.update { it.copy(passwordHintDismissed = true) }
    }

    fun refreshCreditAccount() {
        discovery.refreshCreditAccount()
    }

    /**
     * A null targetUserId is passed through unchanged to discovery.
     */
    fun refreshCreditRank(targetUserId: String? = null) {
        discovery.refreshCreditRank(targetUserId)
    }

    fun refreshTrackTags(force: Boolean = false) {
        discovery.refreshTrackTags(force)
    }

    fun selectDiscoverFilter(filter: String) {
        discovery.selectDiscoverFilter(filter)
    }

    fun selectSort(sort: String) {
        discovery.selectSort(sort)
    }

    fun selectTag(tag: String?) {
        discovery.selectTag(tag)
    }

    fun openTrack(id: String) {
        discovery.openTrack(id)
    }

    fun closeDetail() {
        discovery.closeDetail()
    }

    fun toggleLike() {
        discovery.toggleLike()
    }

    fun toggleFavorite() {
        discovery.toggleFavorite()
    }

    fun setUserFollow(uid: String, follow: Boolean) {
        discovery.setUserFollow(uid, follow)
    }

    fun submitComment(body: String, parentId: String? = null) {
        discovery.submitComment(body, parentId)
    }

    fun deleteComment(commentId: String) {
        discovery.deleteComment(commentId)
    }

    fun reportContent(targetType: String, targetId: String, reason: String) {
        discovery.reportContent(targetType, targetId, reason)
    }

    /**
     * Called without force by the guest-session callback, and with force true by updateBaseUrl.
     */
    fun refreshTracks(force: Boolean = false) {
        discovery.refreshTracks(force)
    }

    fun loadMoreTracks() {
        discovery.loadMoreTracks()
    }

    fun updateDiscoveryLocation(location: Location?) {
        discovery.updateDiscoveryLocation(location)
    }

    fun updateDistanceRange(maxMeters: Int?) {
        discovery.updateDistanceRange(maxMeters)
    }

    fun selectCity(city: String?) {
        discovery.selectCity(city)
    }

    fun refreshCities() {
        discovery.refreshCities()
    }

    fun searchTracks(keyword: String) {
        discovery.searchTracks(keyword)
    }

    fun loadMoreSearchResults() {
        discovery.loadMoreSearchResults()
    }

    fun clearRouteSearch() {
        discovery.clearRouteSearch()
    }

    fun refreshProfileTracks(ownerUserId: String) {
        discovery.refreshProfileTracks(ownerUserId)
    }

    fun loadMoreProfileTracks() {
        discovery.loadMoreProfileTracks()
    }

    fun refreshRouteGuideRegions() {
        routeGuide.refreshRegions()
    }

    fun loadRouteGuides() {
        routeGuide.loadGuides(true)
    }

    fun loadMoreRouteGuides() {
        routeGuide.loadMoreGuides()
    }

    fun selectRouteGuideProvince(province: String?) {
        routeGuide.selectProvince(province)
    }

    fun selectRouteGuideCity(city: String?) {
        routeGuide.selectCity(city)
    }

    fun selectRouteGuideSort(sort: String) {
        routeGuide.selectSort(sort)
    }

    fun selectRouteGuideFilter(filter: String) {
        routeGuide.selectFilter(filter)
    }

    fun openRouteGuide(id: String) {
        routeGuide.openGuide(id)
    }

    fun closeRouteGuide() {
        routeGuide.closeGuide()
    }

    fun toggleRouteGuideLike() {
        routeGuide.toggleLike()
    }

    fun toggleRouteGuideRidden() {
        routeGuide.toggleRidden()
    }

    fun submitRouteGuideComment(body: String, parentId: String? = null) {
        routeGuide.submitComment(body, parentId)
    }

    fun deleteRouteGuideComment(commentId: String) {
        routeGuide.deleteComment(commentId)
    }

    fun createRouteGuide(
        title: String,
        province: String,
        city: String,
        body: String,
        trackIds: List<String>,
        onDone: () -> Unit,
    ) {
        routeGuide.createGuide(title, province, city, body, trackIds, onDone)
    }

    fun updateRouteGuide(
        id: String,
        title: String,
        province: String,
        city: String,
        body: String,
        trackIds: List<String>,
        onDone: () -> Unit,
    ) {
        routeGuide.updateGuide(id, title, province, city, body, trackIds, onDone)
    }

    fun suggestRouteGuideTracks(city: String, title: String, body: String) {
        routeGuide.suggestTracks(city, title, body)
    }

    fun searchRouteGuideTracks(keyword: String) {
        routeGuide.searchTracks(keyword)
    }

    fun reportRouteGuide(reason: String) {
        routeGuide.reportGuide(reason)
    }

    fun signOutGuestSession() {
        auth.signOutGuestSession()
    }

    fun startGuestMode() {
        auth.startGuestMode()
    }

    fun registerMember(phone: String, password: String) {
        auth.registerMember(phone, password)
    }

    fun loginMember(phone: String, password: String) {
        auth.loginMember(phone, password)
    }

    fun requestMemberVerificationCode(phone: String) {
        auth.requestMemberVerificationCode(phone)
    }

    fun requestMemberPasswordResetCode(phone: String) {
        auth.requestMemberPasswordResetCode(phone)
    }

    fun resetMemberPassword(phone: String, code: String, newPassword: String) {
        auth.resetMemberPassword(phone, code, newPassword)
    }

    fun refreshMemberDevices() {
        auth.refreshMemberDevices()
    }

    fun revokeMemberDevice(deviceId: String) {
        auth.revokeMemberDevice(deviceId)
    }

    fun requestDeactivateAccountCode(phone: String) {
        auth.requestDeactivateAccountCode(phone)
    }

    fun requestChangePhoneVerificationCode(phone: String) {
        auth.requestChangePhoneVerificationCode(phone)
    }

    fun deactivateMemberAccount(phone: String, code: String) {
        auth.deactivateMemberAccount(phone, code)
    }

    fun loginMemberWithVerificationCode(phone: String, code: String) {
        auth.loginMemberWithVerificationCode(phone, code)
    }

    fun confirmGuestDataMigration() {
        auth.confirmGuestDataMigration()
    }

    fun skipGuestDataMigration() {
        auth.skipGuestDataMigration()
    }

    fun reopenGuestDataMigrationPrompt() {
        auth.reopenGuestDataMigrationPrompt()
    }

    fun updateRiderGender(gender: String) {
        auth.updateRiderGender(gender)
    }

    fun updateDisplayName(name: String) {
        auth.updateDisplayName(name)
    }

    fun updateSignature(signature: String) {
        auth.updateSignature(signature)
    }

    fun changePhoneNumber(oldPhone: String, oldCode: String, newPhone: String, newCode: String) {
        auth.changePhoneNumber(oldPhone, oldCode, newPhone, newCode)
    }

    fun requestChangePasswordVerificationCode() {
        auth.requestChangePasswordVerificationCode()
    }

    fun changePassword(currentPassword: String?, verificationCode: String?, newPassword: String) {
        auth.changePassword(currentPassword, verificationCode, newPassword)
    }

    fun submitBugFeedback(description: String) {
        auth.submitBugFeedback(description)
    }

    fun fetchBugFeedback() {
        auth.fetchBugFeedback()
    }

    fun replyToBugFeedback(feedbackId: String, message: String) {
        auth.replyToBugFeedback(feedbackId, message)
    }

    /**
     * The message is set right after the call, whatever its outcome, and reports ids.size, the
     * number of ids passed in.
     */
    fun deleteLocalTracks(ids: Set<String>) {
        tracks.deleteLocalTracks(ids)
        _uiState.update { it.copy(errorMessage = "\u5df2\u5220\u9664 ${ids.size} \u6761\u8def\u7ebf") }
    }

    fun deleteCloudTracks(ids: Set<String>) {
        // The deletion runs inside viewModelScope, so it is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            cloudSync.deleteCloudTracks(ids)
        }
    }

    fun mergeLocalTracks(ids: Set<String>, deleteOriginals: Boolean = false) {
        tracks.mergeLocalTracks(ids, deleteOriginals)
    }

    fun importGpxTrack(track: LocalRideTrack) {
        tracks.importTrack(track)
    }

    fun publishLocalTrack(id: String, startIndex: Int = 0, endIndex: Int = 0, source: String = "self_recorded") {
        tracks.publishLocalTrack(id, startIndex, endIndex, source)
    }

    fun unpublishLocalTrack(id: String) {
        tracks.unpublishLocalTrack(id)
    }

    fun downloadPublishedTrack(id: String) {
        tracks.downloadPublishedTrack(id)
    }

    @Throws(JSONException::class)
    suspend fun getShareLink(trackId: String?): String? = apiClient.getShareLink(trackId)

    @Throws(JSONException::class)
    suspend fun getRouteGuideShareLink(guideId: String?): String? = apiClient.getRouteGuideShareLink(guideId)

    fun updateLocalTrackSubtitle(id: String, subtitle: String) {
        tracks.updateLocalTrackSubtitle(id, subtitle)
    }

    fun updateLocalTrackRouteDetail(id: String, detail: String) {
        tracks.updateLocalTrackRouteDetail(id, detail)
    }

    fun updateLocalTrackTags(id: String, tags: List<String>) {
        tracks.updateLocalTrackTags(id, tags)
    }

    fun syncTrackMetadata(id: String) {
        tracks.syncTrackMetadata(id)
    }

    fun addLocalTrackTextAnnotation(id: String, body: String, lat: Double?, lon: Double?) {
        // Reads the fast-updating flow rather than uiState, so a recording that has had fewer than
        // 20 updates is still recognised.
        val current = _currentRecordingTrack.value
        // Annotations for the track being recorded go through the recorder.
        if (current?.id == id && (current.isRecording || current.isPaused)) {
            // Both the recording and paused states go to the recorder. Any other track, including
            // a finished one with the same id, goes to track management.
            recording.appendAnnotation(body, lat, lon)
        } else {
            tracks.addLocalTrackTextAnnotation(id, body, lat, lon)
        }
    }

    fun updateLocalAnnotation(trackId: String, annotationId: String, note: String) {
        tracks.updateLocalAnnotation(trackId, annotationId, note)
    }

    fun deleteLocalAnnotation(trackId: String, annotationId: String) {
        tracks.deleteLocalAnnotation(trackId, annotationId)
    }

    fun startRecording() {
        recording.startRecording()
    }

    fun pauseRecording() {
        // The use case pauses first, and the track read next is whatever the fast-updating flow
        // holds afterwards.
        recording.pauseRecording()
        val current = _currentRecordingTrack.value
        if (current != null) {
            // The paused track is written as the active draft and moved into localTracks at once,
            // so it is saved even if fewer than 20 updates have passed since the last periodic
            // save.
            localTrackStore.saveActiveDraft(current)
            _uiState.update { state ->
                state.copy(
                    localTracks = state.localTracks.filter { it.id != current.id } + current,
                    currentRecordingTrack = current,
                )
            }
        }
    }

    fun setRecordingPowerSavingMode(enabled: Boolean) {
        recording.setRecordingPowerSavingMode(enabled)
    }

    fun setRecordingVoicePromptIntervalMinutes(minutes: Long) {
        recording.setRecordingVoicePromptIntervalMinutes(minutes)
    }

    fun resumeRecording() {
        recording.resumeRecording()
    }

    fun stopRecording() {
        recording.stopRecording()
    }

    fun discardCurrentRecording() {
        recording.discardCurrentRecording()
        // The separate flow is cleared here, so scheduleDebouncedUpload and annotation routing
        // stop treating the track as active.
        _currentRecordingTrack.value = null
    }

    fun dismissInterruptedRecordingMessage() {
        _uiState.update { it.copy(interruptedRecordingMessage = null) }
    }

    fun refreshLocationPermissionState() {
        // The previous location is kept when the last known location is null, and only after that
        // is the recorder asked to refresh.
        _uiState.update { state ->
            state.copy(
                hasLocationPermission = recording.hasLocationPermission(),
                currentLocation = recording.lastKnownLocation() ?: state.currentLocation,
            )
        }
        recorder.refreshCurrentLocation()
    }

    fun updateDefaultVehicle(modelId: String?, plate: String, note: String) {
        viewModelScope.launch {
            // plate and note are trimmed, while modelId is passed as given. On success only the
            // display name, phone, gender and vehicle are copied from the returned session; on
            // failure the exception message is shown, or a fixed fallback when it has none.
            runCatching { apiClient.updateDefaultVehicle(modelId, plate.trim(), note.trim()) }
                .onSuccess { session ->
                    _uiState.update {
                        it.copy(
                            currentDisplayName = session.displayName,
                            currentPhoneNumber = session.phoneNumber,
                            currentRiderGender = session.riderGender,
                            currentDefaultVehicle = session.defaultVehicle,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(errorMessage = error.message ?: "\u9ed8\u8ba4\u8f66\u8f86\u4fdd\u5b58\u5931\u8d25")
                    }
                }
        }
    }

    fun dismissErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun dismissSharePublishFailure(trackId: String) {
        // The failure is cleared only if it belongs to trackId, so dismissing one track's notice
        // leaves a failure recorded for another track in place.
        _uiState.update { state ->
            if (state.sharePublishFailure?.trackId == trackId) state.copy(sharePublishFailure = null) else state
        }
    }

    fun updateBaseUrl(value: String) {
        val normalized = value.trim()
        // Input that is blank after trimming is rejected with an error message and nothing else
        // changes.
        if (normalized.isBlank()) {
            _uiState.update { it.copy(errorMessage = "\u540e\u7aef\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a") }
            return
        }
        // A non-null result is an error and stops the update. A null result can still have set a
        // plain-HTTP warning as a side effect.
        val schemeError = validateBaseUrlScheme(normalized)
        if (schemeError != null) {
            _uiState.update { it.copy(errorMessage = schemeError) }
            return
        }
        viewModelScope.launch {
            // The state then shows apiClient.baseUrl as the client holds it after the update, not
            // the trimmed input. selectedDetail is cleared, and tags and tracks are refreshed with
            // force against the new address.
            apiClient.updateBaseUrl(normalized)
            _uiState.update { it.copy(apiBaseUrl = apiClient.baseUrl, selectedDetail = null) }
            refreshTrackTags(true)
            refreshTracks(true)
        }
    }

    // Returns an error message for unusable URLs; plain HTTP to a non-local host is allowed but flagged.
    private fun validateBaseUrlScheme(url: String): String? {
        val lower = url.lowercase(Locale.ROOT)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return "\u8bf7\u8f93\u5165\u5b8c\u6574\u7684\u670d\u52a1\u5730\u5740\uff08\u9700\u5305\u542b http:// \u6216 https://\uff09"
        }
        if (lower.startsWith("https://")) {
            return null
        }
        // The host is parsed from the original string with java.net.URI. A null host and a parse
        // exception each return their own message.
        val host = try {
            URI(url).host ?: return "\u65e0\u6cd5\u89e3\u6790\u670d\u52a1\u5730\u5740\u4e2d\u7684\u4e3b\u673a\u540d"
        } catch (e: Exception) {
            return "\u670d\u52a1\u5730\u5740\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u65b0\u8f93\u5165"
        }
        if (isLocalHost(host)) {
            return null
        }
        // Plain HTTP to a non-local host sets apiBaseURLWarning and still returns null, so
        // updateBaseUrl goes on to apply the address.
        _uiState.update {
            it.copy(
                apiBaseURLWarning = "\u5f53\u524d\u4f7f\u7528\u660e\u6587 HTTP\uff0c\u975e\u672c\u5730\u5730\u5740\uff0c\u5efa\u8bae\u4f7f\u7528 HTTPS",
            )
        }
        return null
    }

    // Loopback names and private IPv4 ranges (10/8, 172.16/12, 192.168/16).
    private fun isLocalHost(host: String): Boolean {
        // Loopback is matched only by these three exact strings; "localhost" is compared ignoring
        // case.
        if (host == "127.0.0.1" || host.equals("localhost", ignoreCase = true) || host == "::1") {
            return true
        }
        // Only names with exactly four dot-separated parts are tested further, so "example.com"
        // returns false here.
        val parts = host.split(".")
        if (parts.size != 4) {
            return false
        }
        // Both the first and second parts must parse before any range test, so "10.x.1.1" returns
        // false even though it starts with 10. The third and fourth parts are never checked.
        val first = parts[0].toIntOrNull() ?: return false
        val second = parts[1].toIntOrNull() ?: return false
        if (first == 10) {
            return true
        }
        if (first == 172 && second in 16..31) {
            return true
        }
        if (first == 192 && second == 168) {
            return true
        }
        return false
    }

    companion object {
        private const val INTERRUPTED_RECORDING_MESSAGE =
            "\u4e0a\u4e00\u6761\u9a91\u884c\u8bb0\u5f55\u56e0 App \u610f\u5916\u5173\u95ed\u672a\u80fd\u5b8c\u6574\u7ed3\u675f\uff0c\u5df2\u4fdd\u5b58\u5173\u95ed\u524d\u7684\u8f68\u8ff9\u3002\u5efa\u8bae\u91cd\u65b0\u5f00\u59cb\u65b0\u7684\u8bb0\u5f55\uff0c\u540e\u7eed\u53ef\u5728\u8def\u7ebf\u5217\u8868\u9875\u8fdb\u884c\u8def\u7ebf\u5408\u5e76\u3002"
        /**
         * Used both when pruning tracks loaded at startup and when deciding whether a finished
         * recording is kept.
         */
        private const val MIN_SAVED_DISTANCE_METERS = 100.0
        /**
         * Applied only when a recording finishes; tracks loaded at startup are not checked for
         * duration.
         */
        private const val MIN_SAVED_DURATION_SECONDS = 60.0
        private val TITLE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("M.d HH:mm")
    }
}
