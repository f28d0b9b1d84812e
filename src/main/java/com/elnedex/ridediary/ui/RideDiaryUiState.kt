/*
 * Holds one snapshot of everything the ride diary screens show: the public track feed and its
 * filters, local and cloud tracks, the signed-in or guest account, live recording and location,
 * upload and sync progress, feedback, devices and route guides. Every field is a read-only val
 * with a default, so a state with no arguments is a full valid starting point, and a change means
 * building a new instance, normally through the generated copy(). Work that can run on several
 * tracks at once is tracked as sets of track IDs rather than as single flags. Each paged list has
 * its own loading, loading-more and has-more fields.
 */
package com.elnedex.ridediary.ui

import android.location.Location
import com.elnedex.ridediary.model.BugFeedbackItem
import com.elnedex.ridediary.model.CityWithCount
import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.model.CreditRankEntry
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.MemberDevice
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideDetail
import com.elnedex.ridediary.model.RouteGuideRegion
import com.elnedex.ridediary.model.RouteGuideTrackRef
import com.elnedex.ridediary.model.UserVehicleProfile
import com.elnedex.ridediary.ui.utils.TagGroup

/**
 * Being a data class, two states with equal fields compare equal, and copy() changes only the
 * named fields while keeping the rest. The defaults are empty collections, false flags, and null
 * for anything not yet known, with "latest" as both sorts, "DISCOVERY" as the discover filter and
 * "all" as the route guide filter. The has-more fields (hasMore, hasMoreSearch, cloudHasMore,
 * profileHasMore and routeGuidesHasMore) start at true, so more pages are assumed until a load
 * says otherwise. searchResults and bugFeedbackList are nullable lists, so null stays distinct
 * from an empty list. The upload queue counters both start at 0.
 */
data class RideDiaryUiState(
    val apiBaseUrl: String = "",
    val tracks: List<PublishedTrack> = emptyList(),
    val trackDetailsById: Map<String, PublicTrackDetail> = emptyMap(),
    val selectedDetail: PublicTrackDetail? = null,
    val selectedSort: String = "latest",
    val selectedTag: String? = null,
    val discoverFilter: String = "DISCOVERY",
    val selectedCity: String? = null,
    val availableCities: List<CityWithCount> = emptyList(),
    val publishedLocalTrackIds: Set<String> = emptySet(),
    val replacedLocalTrackIds: Map<String, String> = emptyMap(),
    val localTracks: List<LocalRideTrack> = emptyList(),
    val cloudTracks: List<CloudTrackSummary> = emptyList(),
    val trackTagGroups: List<TagGroup> = emptyList(),
    val creditRankEntries: List<CreditRankEntry> = emptyList(),
    val creditRankErrorMessage: String? = null,
    val currentCreditBalance: Int? = null,
    val currentGuestUserId: String? = null,
    val currentGuestSessionId: String? = null,
    val currentDisplayName: String? = null,
    val currentPhoneNumber: String? = null,
    val currentHasPassword: Boolean = false,
    val currentRiderGender: String? = null,
    val currentSignature: String? = null,
    val currentDefaultVehicle: UserVehicleProfile? = null,
    val currentSessionRole: String? = null,
    // 访客数据迁移状态：true 表示有待完成迁移的访客数据
    val hasPendingGuestDataMigration: Boolean = false,
    // true 表示当前有可迁移的访客数据
    val hasAvailableGuestDataMigration: Boolean = false,
    val currentRecordingTrack: LocalRideTrack? = null,
    val recordingVoicePromptIntervalMinutes: Long = 0L,
    val currentLocation: Location? = null,
    val hasLocationPermission: Boolean = false,
    val interruptedRecordingMessage: String? = null,
    val uploadingTrackIds: Set<String> = emptySet(),
    val isUploadingAllTracks: Boolean = false,
    val uploadQueueCompletedCount: Int = 0,
    val uploadQueueTotalCount: Int = 0,
    val publishingTrackIds: Set<String> = emptySet(),
    val unpublishingTrackIds: Set<String> = emptySet(),
    val syncingMetadataTrackIds: Set<String> = emptySet(),
    val syncingCloudTrackIds: Set<String> = emptySet(),
    val downloadingTrackIds: Set<String> = emptySet(),
    val isRefreshingCloudTracks: Boolean = false,
    val isLoadingMoreCloudTracks: Boolean = false,
    val cloudHasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isMutating: Boolean = false,
    val verificationCooldowns: Map<String, Int> = emptyMap(),
    val verificationCodeMessage: String? = null,
    val bugFeedbackMessage: String? = null,
    val bugFeedbackList: List<BugFeedbackItem>? = null,
    val replySendingFeedbackIds: Set<String> = emptySet(),
    val memberDevices: List<MemberDevice> = emptyList(),
    val sharePublishFailure: SharePublishFailure? = null,
    val apiBaseURLWarning: String? = null,
    val isLoadingMore: Boolean = false,
    val isSearching: Boolean = false,
    val isLoadingMoreSearch: Boolean = false,
    val searchResults: List<PublishedTrack>? = null,
    val hasMore: Boolean = true,
    val hasMoreSearch: Boolean = true,
    val profileTracks: List<PublishedTrack> = emptyList(),
    val profileHasMore: Boolean = true,
    val profileIsLoading: Boolean = false,
    val profileIsLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val autoUploadEnabled: Boolean = false,
    val autoUploadPromptDismissed: Boolean = false,
    val passwordHintDismissed: Boolean = false,
    val routeGuideRegions: List<RouteGuideRegion> = emptyList(),
    val routeGuideGuides: List<RouteGuide> = emptyList(),
    val routeGuideDetail: RouteGuideDetail? = null,
    val routeGuideSuggestions: List<RouteGuideTrackRef> = emptyList(),
    val routeGuideTrackSearchResults: List<PublishedTrack> = emptyList(),
    val routeGuideSelectedProvince: String? = null,
    val routeGuideSelectedCity: String? = null,
    val routeGuideSort: String = "latest",
    val routeGuideFilter: String = "all",
    val isRouteGuidesLoading: Boolean = false,
    val isRouteGuidesLoadingMore: Boolean = false,
    val routeGuidesHasMore: Boolean = true,
    val isRouteGuideMutating: Boolean = false,
    val routeGuideErrorMessage: String? = null
)
