/*
 * Coordinates the ride-route discovery screen: the paged public feed with its sort, tag, filter,
 * city and location inputs, keyword search, one rider's published-route list, route details with
 * like, favorite, follow, comments and reports, plus tag groups, the credit rank and balance, and
 * fixing local upload counts after an upload. Screen state is read through the injected reader
 * lambdas and written through updateState, whose StateUpdate receiver carries only the fields a
 * step sets. Network calls run in coroutines on the injected scope, and each result re-reads
 * current state before writing. Results whose generation counter, search keyword or profile owner
 * no longer matches are dropped. Offsets and hasMore flags are kept here and mirrored into
 * StateUpdate, and every filter change calls refreshTracks(true) to reset paging before
 * loadMoreTracks continues from currentOffset.
 */
package com.elnedex.ridediary.discovery

import android.location.Location
import com.elnedex.ridediary.model.CityWithCount
import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.model.CreditRankEntry
import com.elnedex.ridediary.model.FollowUserResponse
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.storage.LocalRideTrackStore
import com.elnedex.ridediary.ui.utils.TagGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 发现广场 UseCase：编排路线发现相关的异步操作，并通过 updateState 写回状态。
 */
class DiscoveryUseCase(
    private val apiClient: RideDiaryApiClient,
    private val localTrackStore: LocalRideTrackStore,
    private val scope: CoroutineScope,
    private val isMemberSession: () -> Boolean,
    private val readSelectedSort: () -> String,
    private val readSelectedTag: () -> String?,
    private val readDiscoverFilter: () -> String?,
    private val readSelectedDetail: () -> PublicTrackDetail?,
    private val readTrackDetailsById: () -> Map<String, PublicTrackDetail>,
    private val readTracks: () -> List<LocalRideTrack>,
    private val readPublishedTracks: () -> List<PublishedTrack>,
    private val readSearchResults: () -> List<PublishedTrack>?,
    private val updateState: (StateUpdate.() -> Unit) -> Unit,
) {
    /**
     * Offset for the next public-feed page. It is reset to 0 by refreshTracks and advanced by the
     * size of each page that is applied.
     */
    private var currentOffset = 0
    /**
     * Whether another public-feed page may exist. It is false once a page returns fewer than 30
     * tracks, or when there is no session, and then loadMoreTracks does nothing.
     */
    private var hasMore = true
    /**
     * Incremented on every refreshTracks that passes its cache check. A loadMoreTracks response is
     * applied only if this still equals the value it captured, so pages from before a refresh are
     * never appended to the new list.
     */
    private var tracksGeneration = 0
    /**
     * Paging position and more-flag for keyword search. They follow the same 30-per-page rule as
     * the public feed.
     */
    private var searchOffset = 0
    private var searchHasMore = true
    /**
     * Keyword of the latest search. Search callbacks compare against it to discard responses for
     * an older keyword, and an empty value stops loadMoreSearchResults.
     */
    private var lastSearchKeyword: String = ""
    /**
     * Assigning this directly only changes the coordinates sent by later fetches. Only
     * updateDiscoveryLocation can also trigger a refresh.
     */
    var currentLocation: Location? = null
    /**
     * Maximum distance in meters sent with feed requests, 50 km by default. Null is passed through
     * as no distance limit.
     */
    var currentDistanceRangeMeters: Int? = 50_000
    /**
     * City filter sent with feed requests. It is kept here as well as in screen state so that
     * fetches can capture it before launching.
     */
    var selectedCity: String? = null
        private set

    /**
     * Switches the discovery filter and reloads the feed. Any filter other than the city filter
     * also clears the selected city.
     */
    fun selectDiscoverFilter(filter: String) {
        if (filter != "CITY_FILTER") {
            // Clears the field read by the next fetch, so refreshTracks below does not send a
            // stale city.
            selectedCity = null
        }
        updateState {
            discoverFilter = filter
            if (filter != "CITY_FILTER") {
                // Inside the StateUpdate receiver this name resolves to the StateUpdate field, not
                // the use case's field. The set flag is raised so the null is written as a change.
                selectedCity = null
                _selectedCitySet = true
            }
        }
        // Forced, so the feed reloads even if it was fetched within the last two minutes.
        refreshTracks(true)
    }

    /**
     * Sort is not stored here. Fetches read it back through readSelectedSort, so it must reach
     * state before refreshTracks runs.
     */
    fun selectSort(sort: String) {
        updateState { selectedSort = sort }
        refreshTracks(true)
    }

    fun selectTag(tag: String?) {
        // The flag marks that selectedTag was written, so a null tag (all tags) is applied as
        // well.
        updateState { selectedTag = tag; _selectedTagSet = true }
        refreshTracks(true)
    }

    /**
     * Stores the latest location. The feed is reloaded only on the transition from no location to
     * a location, for example the first GPS fix, so later movement does not refetch.
     */
    fun updateDiscoveryLocation(location: Location?) {
        val hadLocation = currentLocation != null
        currentLocation = location
        if (location != null && !hadLocation) {
            refreshTracks(true)
        }
    }

    /**
     * Only stores the range. It takes effect on the next refreshTracks or loadMoreTracks and
     * starts no reload by itself.
     */
    fun updateDistanceRange(maxMeters: Int?) {
        currentDistanceRangeMeters = maxMeters
    }

    /**
     * Sets the city filter both here, for request capture, and in screen state, then forces a
     * reload. Null clears the city and is still flagged as a change.
     */
    fun selectCity(city: String?) {
        selectedCity = city
        updateState {
            selectedCity = city
            _selectedCitySet = true
        }
        refreshTracks(true)
    }

    /**
     * Loads the cities offered for the city filter.
     */
    fun refreshCities() {
        scope.launch {
            runCatching { apiClient.listDiscoverCities() }
                .onSuccess { cities ->
                    updateState { availableCities = cities }
                }
                .onFailure {
                    // On failure the list is emptied rather than left stale, and errorMessage is
                    // not touched.
                    updateState { availableCities = emptyList() }
                }
        }
    }

    /**
     * Appends the next page of the public feed. Request inputs are captured before launching so
     * that the request matches the state at call time. The response is applied only if sort, tag
     * and generation are unchanged when it arrives.
     */
    fun loadMoreTracks() {
        if (!hasMore) return
        val sort = readSelectedSort()
        val tag = readSelectedTag()
        // Snapshot of the offset, so a refresh that resets currentOffset during the request cannot
        // change which page this call asked for.
        val offset = currentOffset
        val generation = tracksGeneration
        val lat = currentLocation?.latitude
        val lng = currentLocation?.longitude
        val maxDist = currentDistanceRangeMeters
        val city = selectedCity
        scope.launch {
            updateState {
                isLoadingMore = true
                errorMessage = null
            }
            runCatching { apiClient.listPublishedTracks(sort, tag, offset, lat = lat, lng = lng, maxDistanceMeters = maxDist, city = city) }
                .onSuccess { newTracks ->
                    if (readSelectedSort() != sort || readSelectedTag() != tag || tracksGeneration != generation) {
                        updateState { isLoadingMore = false }
                        return@onSuccess
                    }
                    // A full page of 30 means more may follow. For example, from offset 30 a page
                    // of 30 sets the offset to 60 with hasMore true, while a page of 12 sets it to
                    // 42 with hasMore false.
                    currentOffset = offset + newTracks.size
                    hasMore = newTracks.size >= 30
                    // Appends to the list currently in state, read at response time, not to a copy
                    // taken at call time.
                    val merged = readPublishedTracks() + newTracks
                    val guestSession = apiClient.loadValidGuestSession()
                    // Ids of tracks in the merged list owned by the current session's user. They
                    // are combined with the server's publication ids to mark which local tracks
                    // are already published.
                    val ownMergedIds = merged
                        .filter { it.ownerUserId == guestSession?.userId }
                        .map { it.id }
                        .toSet()
                    val localPublications = if (guestSession == null) {
                        emptySet()
                    } else {
                        // Fetching publication ids is best effort. A failure yields an empty set
                        // instead of failing the whole page.
                        runCatching { apiClient.listMyPublicationIds(guestSession) }.getOrDefault(emptySet())
                    }
                    updateState {
                        tracks = merged
                        publishedLocalTrackIds = ownMergedIds + localPublications
                        isLoadingMore = false
                        // Qualified because an unqualified hasMore inside the receiver would refer
                        // to StateUpdate's own field.
                        hasMore = this@DiscoveryUseCase.hasMore
                    }
                }
                .onFailure { error ->
                    updateState {
                        isLoadingMore = false
                        errorMessage = error.message ?: "加载更多失败"
                    }
                }
        }
    }

    /**
     * Starts a new keyword search from offset 0. Whitespace is trimmed, and blank input is ignored
     * without clearing any earlier results.
     */
    fun searchTracks(keyword: String) {
        val kw = keyword.trim()
        if (kw.isBlank()) return
        // Recorded before launching, so a later searchTracks or clearRouteSearch call makes this
        // call's response stale.
        lastSearchKeyword = kw
        searchOffset = 0
        searchHasMore = true
        scope.launch {
            updateState {
                isSearching = true
                errorMessage = null
            }
            runCatching { apiClient.listPublishedTracks("recent", null, keyword = kw) }
                .onSuccess { results ->
                    if (lastSearchKeyword == kw) {
                        // Same paging rule as the feed. For example, 30 results give offset 30
                        // with more possible, and 8 results give offset 8 with no more.
                        searchOffset = results.size
                        searchHasMore = results.size >= 30
                        updateState {
                            searchResults = results
                            _searchResultsSet = true
                            isSearching = false
                            hasMoreSearch = searchHasMore
                        }
                    }
                }
                .onFailure { error ->
                    if (lastSearchKeyword == kw) {
                        updateState {
                            isSearching = false
                            errorMessage = error.message ?: "搜索失败"
                        }
                    }
                }
        }
    }

    /**
     * Appends the next search page for the last keyword. It returns at once after
     * clearRouteSearch, because the keyword is then empty even though searchHasMore was reset to
     * true.
     */
    fun loadMoreSearchResults() {
        if (!searchHasMore) return
        val keyword = lastSearchKeyword
        val offset = searchOffset
        if (keyword.isBlank()) return
        scope.launch {
            updateState {
                isLoadingMoreSearch = true
                errorMessage = null
            }
            runCatching { apiClient.listPublishedTracks("recent", null, offset, keyword) }
                .onSuccess { newResults ->
                    if (lastSearchKeyword != keyword) {
                        updateState { isLoadingMoreSearch = false }
                        return@onSuccess
                    }
                    searchOffset = offset + newResults.size
                    searchHasMore = newResults.size >= 30
                    // Merges onto the results currently in state. A null list, as after a clear,
                    // is treated as empty.
                    val merged = readSearchResults().orEmpty() + newResults
                    updateState {
                        searchResults = merged
                        _searchResultsSet = true
                        isLoadingMoreSearch = false
                        hasMoreSearch = searchHasMore
                    }
                }
                .onFailure { error ->
                    updateState {
                        isLoadingMoreSearch = false
                        errorMessage = error.message ?: "加载更多搜索结果失败"
                    }
                }
        }
    }

    /**
     * Resets search to its idle state. Emptying the keyword also makes any search still in flight
     * fail its keyword check and be ignored.
     */
    fun clearRouteSearch() {
        lastSearchKeyword = ""
        searchOffset = 0
        searchHasMore = true
        updateState {
            searchResults = null
            _searchResultsSet = true
            isSearching = false
            isLoadingMoreSearch = false
            hasMoreSearch = true
        }
    }

    /**
     * Paging state for one rider's published-route list. cachedProfileTracks holds the
     * de-duplicated list that is mirrored into profileTracks.
     */
    private var profileOffset = 0
    private var profileHasMore = true
    private var profileOwnerUserId: String? = null
    private var cachedProfileTracks: List<PublishedTrack> = emptyList()

    /**
     * Loads the first page of a rider's routes. All paging state and the visible list are cleared
     * before the request, and a blank id is ignored.
     */
    fun refreshProfileTracks(ownerUserId: String) {
        if (ownerUserId.isBlank()) return
        profileOwnerUserId = ownerUserId
        profileOffset = 0
        profileHasMore = true
        // Cleared before launching so that load-more pages never merge onto another rider's
        // routes.
        cachedProfileTracks = emptyList()
        scope.launch {
            updateState {
                profileIsLoading = true
                profileTracks = emptyList()
                profileHasMore = true
                errorMessage = null
            }
            runCatching {
                apiClient.listPublishedTracks("recent", null, 0, ownerUserId = ownerUserId)
            }.onSuccess { newTracks ->
                if (profileOwnerUserId != ownerUserId) return@onSuccess
                cachedProfileTracks = newTracks
                profileOffset = newTracks.size
                profileHasMore = newTracks.size >= 30
                updateState {
                    profileTracks = newTracks
                    profileIsLoading = false
                    profileHasMore = this@DiscoveryUseCase.profileHasMore
                }
            }.onFailure { error ->
                if (profileOwnerUserId != ownerUserId) return@onFailure
                updateState {
                    profileIsLoading = false
                    errorMessage = error.message ?: "摩友路线加载失败"
                }
            }
        }
    }

    /**
     * Appends the next page for the rider set by refreshProfileTracks. Nothing happens until a
     * rider is set or after a short page.
     */
    fun loadMoreProfileTracks() {
        val ownerUserId = profileOwnerUserId
        if (ownerUserId.isNullOrBlank() || !profileHasMore) return
        val offset = profileOffset
        scope.launch {
            updateState {
                profileIsLoadingMore = true
                errorMessage = null
            }
            runCatching {
                apiClient.listPublishedTracks("recent", null, offset, ownerUserId = ownerUserId)
            }.onSuccess { newTracks ->
                if (profileOwnerUserId != ownerUserId) {
                    updateState { profileIsLoadingMore = false }
                    return@onSuccess
                }
                // Tracks already cached are filtered out by id, so overlapping pages never show a
                // route twice.
                val existingIds = cachedProfileTracks.map { it.id }.toSet()
                val distinctNew = newTracks.filter { it.id !in existingIds }
                cachedProfileTracks = cachedProfileTracks + distinctNew
                // The offset moves by the raw page size, not by the number kept. For example, at
                // offset 30 a page of 30 with 2 duplicates appends 28 routes and moves the offset
                // to 60.
                profileOffset = offset + newTracks.size
                profileHasMore = newTracks.size >= 30
                updateState {
                    profileTracks = cachedProfileTracks
                    profileIsLoadingMore = false
                    profileHasMore = this@DiscoveryUseCase.profileHasMore
                }
            }.onFailure { error ->
                updateState {
                    profileIsLoadingMore = false
                    errorMessage = error.message ?: "加载更多失败"
                }
            }
        }
    }

    /**
     * Shows a route's detail. A detail already in the cache is shown at once without a request;
     * otherwise it is fetched, shown and cached.
     */
    fun openTrack(trackId: String) {
        // A cache hit returns synchronously, so no loading flag is raised and no network call is
        // made.
        readTrackDetailsById()[trackId]?.let { cached ->
            updateState {
                selectedDetail = cached
                _selectedDetailSet = true
            }
            return
        }
        scope.launch {
            updateState {
                isLoading = true
                errorMessage = null
            }
            runCatching { apiClient.getPublicTrack(trackId) }
                .onSuccess { detail ->
                    updateState {
                        selectedDetail = detail
                        _selectedDetailSet = true
                        // Keyed by the id inside the response, and merged into the map read at
                        // write time so that entries added meanwhile are kept.
                        trackDetailsById = readTrackDetailsById() + (detail.track.id to detail)
                        isLoading = false
                    }
                }
                .onFailure { error ->
                    updateState {
                        isLoading = false
                        errorMessage = error.message ?: "路线详情加载失败"
                    }
                }
        }
    }

    /**
     * Writes null with the set flag raised, so the null is applied as a change rather than
     * skipped.
     */
    fun closeDetail() {
        updateState {
            selectedDetail = null
            _selectedDetailSet = true
        }
    }

    /**
     * Flips the like on the selected route. Guests get a message instead, and nothing happens when
     * no detail is open.
     */
    fun toggleLike() {
        val detail = readSelectedDetail() ?: return
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式可查看路线，登录账号后可点赞、收藏、评论和下载" }
            return
        }
        mutateTrack {
            // The new value is the opposite of the state captured at call time. The server's
            // returned track is then applied through mutateTrack.
            apiClient.setLike(detail.track.id, !detail.track.isLiked)
        }
    }

    fun toggleFavorite() {
        val detail = readSelectedDetail() ?: return
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式可查看路线，登录账号后可点赞、收藏、评论和下载" }
            return
        }
        mutateTrack {
            apiClient.setFavorite(detail.track.id, !detail.track.isFavorited)
        }
    }

    /**
     * Follows or unfollows a rider, then spreads the returned counts and follow flag through every
     * cached copy of that rider's routes.
     */
    fun setUserFollow(ownerUserId: String, active: Boolean) {
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式可查看路线，登录会员后可关注其他摩友" }
            return
        }
        scope.launch {
            updateState {
                isMutating = true
                errorMessage = null
            }
            runCatching { apiClient.setUserFollow(ownerUserId, active) }
                .onSuccess { response ->
                    val publishedTracks = readPublishedTracks()
                    val trackDetailsById = readTrackDetailsById()
                    val selectedDetail = readSelectedDetail()
                    // Server-returned tracks by id. Only feed tracks found here are replaced, and
                    // each takes the server's copy with the follow fields laid over it.
                    val tracksById = response.tracks.associateBy { it.id }
                    // Profile entries change only if they belong to the followed rider and also
                    // appear in the response. Otherwise the cached instance is kept.
                    cachedProfileTracks = cachedProfileTracks.map { track ->
                        if (track.ownerUserId == response.ownerUserId) {
                            tracksById[track.id]?.let { updated -> updated.copyWithFollow(response) } ?: track
                        } else {
                            track
                        }
                    }
                    updateState {
                        tracks = publishedTracks.map { track ->
                            tracksById[track.id]?.let { updated -> updated.copyWithFollow(response) } ?: track
                        }
                        // Local vals snapshot the state and shadow the receiver's fields, so this.
                        // is needed to write the StateUpdate field. Details match by owner id, not
                        // by response membership.
                        this.trackDetailsById = trackDetailsById.mapValues { (_, detail) ->
                            if (detail.track.ownerUserId == response.ownerUserId) {
                                detail.copy(track = detail.track.copyWithFollow(response))
                            } else {
                                detail
                            }
                        }
                        // A null selection stays null. It is still written with the set flag
                        // raised below.
                        this.selectedDetail = selectedDetail?.let { detail ->
                            if (detail.track.ownerUserId == response.ownerUserId) {
                                detail.copy(track = detail.track.copyWithFollow(response))
                            } else {
                                detail
                            }
                        }
                        this.profileTracks = cachedProfileTracks
                        _selectedDetailSet = true
                        isMutating = false
                    }
                }
                .onFailure { error ->
                    updateState {
                        isMutating = false
                        errorMessage = error.message ?: "关注操作失败"
                    }
                }
        }
    }

    /**
     * Posts a comment, or a reply when parentId is given, on the selected route. Guests, a missing
     * detail and whitespace-only text are all rejected before any request.
     */
    fun submitComment(body: String, parentId: String? = null) {
        val detail = readSelectedDetail() ?: return
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式可查看路线，登录账号后可点赞、收藏、评论和下载" }
            return
        }
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            updateState {
                isMutating = true
                errorMessage = null
            }
            runCatching { apiClient.createComment(detail.track.id, trimmed, parentId) }
                .onSuccess { (comment, track) ->
                    val latestDetail = readSelectedDetail()
                    val publishedTracks = readPublishedTracks()
                    updateState {
                        // Prefers the detail on screen now. If none is selected any more, it falls
                        // back to the detail captured at call time.
                        val base = latestDetail ?: detail
                        // The new comment is placed first, ahead of the existing comments, and the
                        // feed entry is replaced with the returned track.
                        selectedDetail = base.copy(
                            track = track,
                            comments = listOf(comment) + base.comments,
                        )
                        _selectedDetailSet = true
                        tracks = publishedTracks.replaceTrack(track)
                        isMutating = false
                    }
                }
                .onFailure { error ->
                    updateState {
                        isMutating = false
                        errorMessage = error.message ?: "评论失败"
                    }
                }
        }
    }

    /**
     * Deletes a comment on the selected route. The server returns the updated track, and the
     * comment is removed locally by id.
     */
    fun deleteComment(commentId: String) {
        val detail = readSelectedDetail() ?: return
        if (!isMemberSession()) {
            updateState { errorMessage = "游客模式可查看路线，登录账号后可评论" }
            return
        }
        scope.launch {
            updateState {
                isMutating = true
                errorMessage = null
            }
            runCatching { apiClient.deleteComment(detail.track.id, commentId) }
                .onSuccess { track ->
                    val latestDetail = readSelectedDetail()
                    val publishedTracks = readPublishedTracks()
                    updateState {
                        val base = latestDetail ?: detail
                        // Only the top-level comments list is filtered. The route's feed entry is
                        // also replaced with the returned track.
                        selectedDetail = base.copy(
                            track = track,
                            comments = base.comments.filterNot { it.id == commentId },
                        )
                        _selectedDetailSet = true
                        tracks = publishedTracks.replaceTrack(track)
                        isMutating = false
                    }
                }
                .onFailure { error ->
                    updateState {
                        isMutating = false
                        errorMessage = error.message ?: "删除评论失败"
                    }
                }
        }
    }

    /**
     * Submits a report for any target type. A missing valid session becomes an exception whose
     * message is shown, so no request is sent without a token.
     */
    fun reportContent(targetType: String, targetId: String, reason: String) {
        scope.launch {
            runCatching {
                val accessToken = apiClient.loadValidGuestSession()?.accessToken ?: throw Exception("请先登录")
                apiClient.reportContent(targetType, targetId, reason, token = accessToken)
            }.onSuccess {
                // Success only clears errorMessage and sets no confirmation state.
                updateState { errorMessage = null }
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "举报提交失败"
                }
            }
        }
    }

    /** 刷新积分排行榜。 */
    fun refreshCreditRank(targetUserId: String? = null) {
        scope.launch {
            runCatching {
                apiClient.getCreditRank(targetUserId)
            }.onSuccess { response ->
                updateState {
                    creditRankEntries = response.entries
                    creditRankErrorMessage = null
                }
            }.onFailure { error ->
                updateState {
                    // Failure uses its own error field, so the main errorMessage stays as it is.
                    creditRankEntries = emptyList()
                    creditRankErrorMessage = error.message ?: "排行榜加载失败"
                }
            }
        }
    }

    /**
     * Times of the last successful fetches for the tag and feed caches. They are not updated on
     * failure, so a failed fetch does not start a cache window.
     */
    private var lastTagsFetchTimeMs: Long = 0L
    private var lastTracksFetchTimeMs: Long = 0L

    /** 刷新路线标签列表，按分组整理。 */
    fun refreshTrackTags(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // For example, tags fetched at t are skipped by unforced calls until t + 600,000 ms. force
        // skips the check.
        if (!force && now - lastTagsFetchTimeMs < TAGS_CACHE_DURATION_MS) return

        scope.launch {
            runCatching {
                apiClient.listTrackTags()
            }.onSuccess { tags ->
                lastTagsFetchTimeMs = System.currentTimeMillis()
                // Groups are ordered by group name, and tags within a group by sortOrder and then
                // by name. Only tag names are kept.
                val groups = tags.groupBy { it.groupName }
                    .toSortedMap()
                    .map { (groupName, groupTags) ->
                        TagGroup(groupName, groupTags.sortedWith(compareBy({ it.sortOrder }, { it.name })).map { it.name })
                    }
                    .filter { it.tags.isNotEmpty() }
                updateState { trackTagGroups = groups }
            }.onFailure {
                updateState { trackTagGroups = emptyList() }
            }
        }
    }

    /** 刷新积分余额；失败时不更新状态。 */
    fun refreshCreditAccount() {
        scope.launch {
            runCatching { apiClient.getCreditAccount() }.onSuccess { response ->
                updateState { currentCreditBalance = response.account.balance }
            }
        }
    }

    /** 刷新路线列表；没有有效会话时清空列表。 */
    fun refreshTracks(force: Boolean = false) {
        // Reloads the first feed page and resets paging. Unforced calls within 120,000 ms of the
        // last success return early, for example a call 90 s after a successful load.
        val now = System.currentTimeMillis()
        if (!force && now - lastTracksFetchTimeMs < TRACKS_CACHE_DURATION_MS) return

        // Incremented before launching, so a loadMoreTracks already in flight sees a different
        // generation and drops its page.
        tracksGeneration++
        currentOffset = 0
        hasMore = true
        val lat = currentLocation?.latitude
        val lng = currentLocation?.longitude
        val maxDist = currentDistanceRangeMeters
        val city = selectedCity
        scope.launch {
            // Without a valid session no listing is requested. The feed is emptied and paging
            // stopped, and the cache timestamp stays unchanged.
            val authenticatedSession = apiClient.loadValidGuestSession()
            if (authenticatedSession == null) {
                currentOffset = 0
                hasMore = false
                updateState {
                    isLoading = false
                    tracks = emptyList()
                    publishedLocalTrackIds = emptySet()
                    hasMore = false
                }
                return@launch
            }
            updateState {
                isLoading = true
                errorMessage = null
            }
            // Location, range and city were captured at call time, but sort and tag are read here,
            // when the coroutine runs.
            runCatching { apiClient.listPublishedTracks(readSelectedSort(), readSelectedTag(), lat = lat, lng = lng, maxDistanceMeters = maxDist, city = city) }
                .onSuccess { remoteTracks ->
                    lastTracksFetchTimeMs = System.currentTimeMillis()
                    // Same 30-per-page rule as loadMoreTracks, so a following loadMoreTracks
                    // continues from this page's size.
                    currentOffset = remoteTracks.size
                    hasMore = remoteTracks.size >= 30
                    val ownPublishedIds = remoteTracks
                        .filter { it.ownerUserId == authenticatedSession.userId }
                        .map { it.id }
                        .toSet()
                    // Best effort: a failure leaves only the ids of owned tracks found in the
                    // feed.
                    val localPublications = runCatching { apiClient.listMyPublicationIds(authenticatedSession) }.getOrDefault(emptySet())
                    updateState {
                        tracks = remoteTracks
                        publishedLocalTrackIds = ownPublishedIds + localPublications
                        isLoading = false
                        currentGuestUserId = authenticatedSession.userId
                        currentGuestSessionId = authenticatedSession.sessionId
                        hasMore = this@DiscoveryUseCase.hasMore
                    }
                }
                .onFailure { error ->
                    updateState {
                        isLoading = false
                        errorMessage = error.message ?: "路线发现加载失败"
                    }
                }
        }
    }

    /** 上传校正：对比本地与云端路线，逐条修正 uploadedPointCount。 */
    fun reconcileAfterUpload() {
        scope.launch {
            // Local tracks are read before the session check and used as the baseline. Both the
            // persisted copies and the state are rebuilt from this snapshot.
            val currentLocalTracks = readTracks()
            // Without a session, and also on a failed listing, nothing is changed and no error is
            // shown.
            val authenticatedSession = apiClient.loadValidGuestSession() ?: return@launch
            runCatching { apiClient.listMyTracks(authenticatedSession) }
                .onSuccess { refreshedCloudTracks ->
                    val reconciledLocal = currentLocalTracks.map { local ->
                        val cloud = refreshedCloudTracks.find { it.id == local.id }
                        // The count only grows. For example, local 120 against cloud 150 becomes
                        // 150, taking the cloud's update time and clearing the upload error, while
                        // local 150 against cloud 120 stays unchanged.
                        if (cloud != null && local.uploadedPointCount < cloud.pointCount) {
                            local.copy(
                                uploadedPointCount = cloud.pointCount,
                                lastUploadedAt = cloud.updatedAt,
                                lastUploadError = null,
                            )
                        } else {
                            local
                        }
                    }
                    reconciledLocal.forEach { updated ->
                        val original = currentLocalTracks.find { it.id == updated.id }
                        // Identity comparison: map returns the same instance for unchanged tracks,
                        // so only rows that were actually changed are written back to the store.
                        if (original != null && original !== updated) {
                            localTrackStore.updateTrackOnly(updated)
                        }
                    }
                    updateState {
                        localTracks = reconciledLocal
                        cloudTracks = refreshedCloudTracks
                        currentGuestUserId = authenticatedSession.userId
                        currentGuestSessionId = authenticatedSession.sessionId
                    }
                }
        }
    }

    // ---- private ----

    private fun mutateTrack(block: suspend () -> PublishedTrack) {
        // Shared path for like and favorite: raises isMutating, runs block, and applies the
        // returned track to the open detail, the feed and the detail cache.
        scope.launch {
            updateState {
                isMutating = true
                errorMessage = null
            }
            runCatching { block() }
                .onSuccess { updatedTrack ->
                    val latestDetail = readSelectedDetail()
                    val publishedTracks = readPublishedTracks()
                    val trackDetailsById = readTrackDetailsById()
                    updateState {
                        // The open detail is updated only if it is still the same route, since the
                        // user may have switched routes while the request ran.
                        selectedDetail = latestDetail?.let { if (it.track.id == updatedTrack.id) it.copy(track = updatedTrack) else it }
                        _selectedDetailSet = true
                        tracks = publishedTracks.replaceTrack(updatedTrack)
                        // This reads the local map snapshot, not the receiver. The cache is
                        // updated only if the route is already in it; a route not in the cache is
                        // never added here.
                        trackDetailsById[updatedTrack.id]?.let { detail ->
                            this.trackDetailsById = trackDetailsById + (updatedTrack.id to detail.copy(track = updatedTrack))
                        }
                        isMutating = false
                    }
                }
                .onFailure { error ->
                    updateState {
                        isMutating = false
                        errorMessage = error.message ?: "操作失败"
                    }
                }
        }
    }

    /**
     * Replaces by id and keeps order. If the id is absent the list is returned unchanged, so the
     * track is never appended.
     */
    private fun List<PublishedTrack>.replaceTrack(updated: PublishedTrack): List<PublishedTrack> =
        map { current ->
            if (current.id == updated.id) updated else current
        }

    /**
     * Copies only the owner's follower and following counts and the follow flag from the response.
     * All other fields are kept.
     */
    private fun PublishedTrack.copyWithFollow(response: FollowUserResponse): PublishedTrack =
        copy(
            ownerFollowingCount = response.ownerFollowingCount,
            ownerFollowerCount = response.ownerFollowerCount,
            isFollowingOwner = response.isFollowingOwner,
        )

    /** 供 updateState 写入的 state 变更。 */
    class StateUpdate {
        // Every field starts as null, and a step assigns only the ones it changes.
        var selectedSort: String? = null
        var selectedTag: String? = null
        // Raised by every write of the matching nullable field, including writes of null as in
        // closeDetail and clearRouteSearch.
        internal var _selectedTagSet: Boolean = false
        var tracks: List<PublishedTrack>? = null
        var localTracks: List<LocalRideTrack>? = null
        var cloudTracks: List<CloudTrackSummary>? = null
        var selectedDetail: PublicTrackDetail? = null
        internal var _selectedDetailSet: Boolean = false
        var searchResults: List<PublishedTrack>? = null
        internal var _searchResultsSet: Boolean = false
        var profileTracks: List<PublishedTrack>? = null
        var trackDetailsById: Map<String, PublicTrackDetail>? = null
        var publishedLocalTrackIds: Set<String>? = null
        var currentGuestUserId: String? = null
        var currentGuestSessionId: String? = null
        var trackTagGroups: List<TagGroup>? = null
        var creditRankEntries: List<CreditRankEntry>? = null
        var creditRankErrorMessage: String? = null
        var currentCreditBalance: Int? = null
        var isLoading: Boolean? = null
        var isLoadingMore: Boolean? = null
        var isSearching: Boolean? = null
        var isMutating: Boolean? = null
        var isLoadingMoreSearch: Boolean? = null
        var hasMore: Boolean? = null
        var hasMoreSearch: Boolean? = null
        var profileIsLoading: Boolean? = null
        var profileIsLoadingMore: Boolean? = null
        var profileHasMore: Boolean? = null
        var errorMessage: String? = null
        var discoverFilter: String? = null
        var availableCities: List<CityWithCount>? = null
        var selectedCity: String? = null
        internal var _selectedCitySet: Boolean = false
    }

    companion object {
        /**
         * 10 minutes is 600,000 ms for tags, and 2 minutes is 120,000 ms for the feed.
         */
        private const val TAGS_CACHE_DURATION_MS = 10 * 60 * 1000L // 10 分钟
        private const val TRACKS_CACHE_DURATION_MS = 2 * 60 * 1000L // 2 分钟
    }
}
