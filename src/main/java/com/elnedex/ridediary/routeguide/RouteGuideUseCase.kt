/*
 * Drives the route guide screens through three injected pieces: readState for a snapshot, update
 * for transforming the shared UI state, and scope for apiClient calls. Each action sets a loading
 * flag or isRouteGuideMutating and calls the API inside runCatching. On success it merges the
 * returned guide into both the open detail and the list; on failure it clears the flag and sets
 * routeGuideErrorMessage to the error message or a fixed fallback. Writes require a member session
 * and reads do not. List loads are tagged with a generation so only the latest reload is applied.
 */
package com.elnedex.ridediary.routeguide

import android.content.SharedPreferences
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.RideDiaryUiState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Route guides (攻略): list by province, city, sort and filter, the open guide with likes, ridden
 * marks and comments, and the editor's create, update and track suggestions. It reads and writes
 * the routeGuide* fields of the whole UI state. The chosen province, city, sort and filter are kept
 * in prefs and put back into state on the first load.
 */
class RouteGuideUseCase(
    private val apiClient: RideDiaryApiClient,
    private val scope: CoroutineScope,
    private val isMemberSession: () -> Boolean,
    private val readState: () -> RideDiaryUiState,
    private val update: ((RideDiaryUiState) -> RideDiaryUiState) -> Unit,
    private val prefs: SharedPreferences,
) {
    /**
     * Set once restoreSelection has run, so saved prefs overwrite state only on the first call.
     */
    private var selectionRestored = false
    // Bumped by every reload, so a page that arrives after a newer reload started is dropped.
    private var listGeneration = 0

    /**
     * A failure keeps the previous regions and only sets the error message.
     */
    fun refreshRegions() {
        scope.launch {
            runCatching { apiClient.listRouteGuideRegions() }
                .onSuccess { regions -> update { it.copy(routeGuideRegions = regions) } }
                .onFailure { error -> update { it.copy(routeGuideErrorMessage = error.message ?: "地区列表加载失败") } }
        }
    }

    /** Loads the first page when reset is true, otherwise the page after the guides shown. */
    fun loadGuides(reset: Boolean) {
        // Runs before the state is read, so the first load uses the saved province, city, sort and
        // filter.
        restoreSelection()
        val state = readState()
        // A reset always proceeds; a next-page request is skipped when the server reported no more
        // pages or any load is running, which stops two page requests from asking for the same
        // offset.
        if (!reset && (!state.routeGuidesHasMore || state.isRouteGuidesLoadingMore || state.isRouteGuidesLoading)) return
        // A next page keeps the current generation, so a reset started while it is in flight makes
        // it stale and it is dropped.
        val generation = if (reset) ++listGeneration else listGeneration
        // Example: with 20 guides shown, the next page starts at offset 20.
        val offset = if (reset) 0 else state.routeGuideGuides.size
        // The filters are captured now; a later change triggers its own reset instead of altering
        // this request.
        val province = state.routeGuideSelectedProvince
        val city = state.routeGuideSelectedCity
        val sort = state.routeGuideSort
        val filter = state.routeGuideFilter
        update {
            if (reset) {
                it.copy(isRouteGuidesLoading = true, routeGuideErrorMessage = null)
            } else {
                it.copy(isRouteGuidesLoadingMore = true, routeGuideErrorMessage = null)
            }
        }
        scope.launch {
            runCatching {
                // A null province or city is sent as an empty string, and the filter becomes two
                // flags, both false for any value other than mine or ridden.
                apiClient.listRouteGuides(
                    province.orEmpty(), city.orEmpty(), sort, offset,
                    mine = filter == "mine", ridden = filter == "ridden",
                )
            }.onSuccess { (guides, hasMore) ->
                if (generation != listGeneration) return@onSuccess
                update {
                    // Appended pages are deduplicated by id, keeping the entry already shown, in
                    // case the list shifted between pages.
                    it.copy(
                        routeGuideGuides = if (reset) guides else (it.routeGuideGuides + guides).distinctBy { guide -> guide.id },
                        routeGuidesHasMore = hasMore,
                        isRouteGuidesLoading = false,
                        isRouteGuidesLoadingMore = false,
                    )
                }
            }.onFailure { error ->
                if (generation != listGeneration) return@onFailure
                // Clears both flags because either may have been set; the guides already shown
                // stay.
                update {
                    it.copy(
                        isRouteGuidesLoading = false,
                        isRouteGuidesLoadingMore = false,
                        routeGuideErrorMessage = error.message ?: "攻略加载失败",
                    )
                }
            }
        }
    }

    fun loadMoreGuides() {
        loadGuides(false)
    }

    /** A new province clears the city. */
    fun selectProvince(province: String?) {
        // The order matters: if restoring ran after this change, the saved province would
        // overwrite the new one.
        restoreSelection()
        update { it.copy(routeGuideSelectedProvince = province, routeGuideSelectedCity = null) }
        // Saves the whole selection as readState returns it after the update.
        saveSelection()
        // Every selection change restarts the list from the first page.
        loadGuides(true)
    }

    fun selectCity(city: String?) {
        restoreSelection()
        update { it.copy(routeGuideSelectedCity = city) }
        saveSelection()
        loadGuides(true)
    }

    fun selectSort(sort: String) {
        restoreSelection()
        update { it.copy(routeGuideSort = sort) }
        saveSelection()
        loadGuides(true)
    }

    /** "all", "mine" (guides I wrote) or "ridden" (guides I marked as ridden). */
    fun selectFilter(filter: String) {
        restoreSelection()
        update { it.copy(routeGuideFilter = filter) }
        saveSelection()
        loadGuides(true)
    }

    fun openGuide(id: String) {
        scope.launch {
            // The detail load shares the isRouteGuideMutating flag with writes.
            update { it.copy(isRouteGuideMutating = true, routeGuideErrorMessage = null) }
            runCatching { apiClient.getRouteGuide(id) }
                .onSuccess { detail ->
                    update {
                        // The fetched guide also refreshes its list entry, so the list matches the
                        // detail.
                        it.copy(
                            routeGuideDetail = detail,
                            routeGuideGuides = it.routeGuideGuides.replaceGuide(detail.guide),
                            isRouteGuideMutating = false,
                        )
                    }
                }
                .onFailure { error ->
                    update { it.copy(isRouteGuideMutating = false, routeGuideErrorMessage = error.message ?: "攻略加载失败") }
                }
        }
    }

    fun closeGuide() {
        update { it.copy(routeGuideDetail = null, routeGuideErrorMessage = null) }
    }

    fun toggleLike() {
        // Asks for the opposite of the liked value now shown; the guide the server returns becomes
        // the shown state.
        val guide = readState().routeGuideDetail?.guide ?: return
        mutateGuide("点赞") { apiClient.setRouteGuideLike(guide.id, !guide.isLiked) }
    }

    fun toggleRidden() {
        val guide = readState().routeGuideDetail?.guide ?: return
        mutateGuide("标记骑过") { apiClient.setRouteGuideRidden(guide.id, !guide.isRidden) }
    }

    fun submitComment(body: String, parentId: String?) {
        val detail = readState().routeGuideDetail ?: return
        // Guests get a message and nothing is sent; a body that is empty after trimming is ignored
        // without a message.
        if (!requireMember("评论")) return
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            update { it.copy(isRouteGuideMutating = true, routeGuideErrorMessage = null) }
            runCatching { apiClient.createRouteGuideComment(detail.guide.id, trimmed, parentId) }
                .onSuccess { (comment, guide) ->
                    update { state ->
                        val base = state.routeGuideDetail?.takeIf { it.guide.id == guide.id }
                        // The new comment is appended only if the same guide is still open;
                        // otherwise the open detail is left as it is and only the list entry is
                        // refreshed.
                        state.copy(
                            routeGuideDetail = base?.copy(guide = guide, comments = base.comments + comment)
                                ?: state.routeGuideDetail,
                            routeGuideGuides = state.routeGuideGuides.replaceGuide(guide),
                            isRouteGuideMutating = false,
                        )
                    }
                }
                .onFailure { error ->
                    update { it.copy(isRouteGuideMutating = false, routeGuideErrorMessage = error.message ?: "评论失败") }
                }
        }
    }

    fun deleteComment(commentId: String) {
        val detail = readState().routeGuideDetail ?: return
        if (!requireMember("评论")) return
        scope.launch {
            update { it.copy(isRouteGuideMutating = true, routeGuideErrorMessage = null) }
            runCatching { apiClient.deleteRouteGuideComment(detail.guide.id, commentId) }
                .onSuccess { guide ->
                    update { state ->
                        val base = state.routeGuideDetail?.takeIf { it.guide.id == guide.id }
                        // The comment is removed locally by id only when the same guide is still
                        // open.
                        state.copy(
                            routeGuideDetail = base?.copy(guide = guide, comments = base.comments.filterNot { it.id == commentId })
                                ?: state.routeGuideDetail,
                            routeGuideGuides = state.routeGuideGuides.replaceGuide(guide),
                            isRouteGuideMutating = false,
                        )
                    }
                }
                .onFailure { error ->
                    update { it.copy(isRouteGuideMutating = false, routeGuideErrorMessage = error.message ?: "删除评论失败") }
                }
        }
    }

    /** The new guide goes to the top of the list; onDone runs only after the server accepted it. */
    fun createGuide(
        title: String,
        province: String,
        city: String,
        body: String,
        trackIds: List<String>,
        onDone: () -> Unit,
    ) {
        if (!requireMember("发布攻略")) return
        scope.launch {
            update { it.copy(isRouteGuideMutating = true, routeGuideErrorMessage = null) }
            runCatching {
                // Each call generates a new random id and sends it with the trimmed title and
                // body; province, city and track ids go as given.
                apiClient.createRouteGuide(UUID.randomUUID().toString(), title.trim(), province, city, body.trim(), trackIds)
            }.onSuccess { guide ->
                update {
                    // Any entry with the returned id is removed before the guide is put first, so
                    // it appears once.
                    it.copy(
                        routeGuideGuides = listOf(guide) + it.routeGuideGuides.filterNot { existing -> existing.id == guide.id },
                        isRouteGuideMutating = false,
                    )
                }
                // Runs after the list update and only on success; a failure never calls it.
                onDone()
            }.onFailure { error ->
                update { it.copy(isRouteGuideMutating = false, routeGuideErrorMessage = error.message ?: "攻略发布失败") }
            }
        }
    }

    fun updateGuide(
        id: String,
        title: String,
        province: String,
        city: String,
        body: String,
        trackIds: List<String>,
        onDone: () -> Unit,
    ) {
        if (!requireMember("编辑攻略")) return
        scope.launch {
            update { it.copy(isRouteGuideMutating = true, routeGuideErrorMessage = null) }
            runCatching { apiClient.updateRouteGuide(id, title.trim(), province, city, body.trim(), trackIds) }
                .onSuccess { (guide, tracks) ->
                    update { state ->
                        val detail = state.routeGuideDetail
                        // The open detail takes the returned guide and tracks only when it shows
                        // the edited guide.
                        state.copy(
                            routeGuideDetail = if (detail?.guide?.id == id) detail.copy(guide = guide, tracks = tracks) else detail,
                            routeGuideGuides = state.routeGuideGuides.replaceGuide(guide),
                            isRouteGuideMutating = false,
                        )
                    }
                    onDone()
                }
                .onFailure { error ->
                    update { it.copy(isRouteGuideMutating = false, routeGuideErrorMessage = error.message ?: "攻略保存失败") }
                }
        }
    }

    /** Tracks the server proposes for a guide from its city, title and text. */
    fun suggestTracks(city: String, title: String, body: String) {
        scope.launch {
            // There is no member check, so guests get suggestions too; a failure empties any
            // previous suggestions.
            runCatching { apiClient.suggestRouteGuideTracks(city, title, body) }
                .onSuccess { refs -> update { it.copy(routeGuideSuggestions = refs) } }
                .onFailure { error ->
                    update { it.copy(routeGuideSuggestions = emptyList(), routeGuideErrorMessage = error.message ?: "推荐路线加载失败") }
                }
        }
    }

    /** Published tracks found by keyword, to attach to a guide. A blank keyword clears the results. */
    fun searchTracks(keyword: String) {
        val kw = keyword.trim()
        // A blank keyword clears the results without a request.
        if (kw.isEmpty()) {
            update { it.copy(routeGuideTrackSearchResults = emptyList()) }
            return
        }
        scope.launch {
            runCatching { apiClient.listPublishedTracks("recent", null, keyword = kw) }
                .onSuccess { tracks -> update { it.copy(routeGuideTrackSearchResults = tracks) } }
                .onFailure { error -> update { it.copy(routeGuideErrorMessage = error.message ?: "搜索失败") } }
        }
    }

    fun reportGuide(reason: String) {
        val guide = readState().routeGuideDetail?.guide ?: return
        if (!requireMember("举报")) return
        scope.launch {
            // Success only clears an earlier error; the open guide and the list are unchanged.
            runCatching { apiClient.reportRouteGuide(guide.id, reason) }
                .onSuccess { update { it.copy(routeGuideErrorMessage = null) } }
                .onFailure { error -> update { it.copy(routeGuideErrorMessage = error.message ?: "举报提交失败") } }
        }
    }

    // Likes and ridden marks: the returned guide replaces the open one and its list entry.
    private fun mutateGuide(action: String, block: suspend () -> RouteGuide) {
        // action names the blocked operation in the guest message.
        if (!requireMember(action)) return
        scope.launch {
            update { it.copy(isRouteGuideMutating = true, routeGuideErrorMessage = null) }
            runCatching { block() }
                .onSuccess { guide ->
                    update { state ->
                        val detail = state.routeGuideDetail
                        // A result for a guide other than the open one updates only its list
                        // entry.
                        state.copy(
                            routeGuideDetail = if (detail?.guide?.id == guide.id) detail.copy(guide = guide) else detail,
                            routeGuideGuides = state.routeGuideGuides.replaceGuide(guide),
                            isRouteGuideMutating = false,
                        )
                    }
                }
                .onFailure { error ->
                    update { it.copy(isRouteGuideMutating = false, routeGuideErrorMessage = error.message ?: "操作失败") }
                }
        }
    }

    private fun requireMember(action: String): Boolean {
        if (isMemberSession()) return true
        // The message ends with the action text, so each caller passes the operation it blocks.
        update { it.copy(routeGuideErrorMessage = "游客模式可查看攻略，登录会员后可$action") }
        return false
    }

    private fun restoreSelection() {
        if (selectionRestored) return
        // Set before prefs are read, so a later call never reapplies them, even after the user has
        // changed the selection.
        selectionRestored = true
        update {
            // Province and city are restored even when absent, which clears them; sort and filter
            // keep their current values when nothing is saved.
            it.copy(
                routeGuideSelectedProvince = prefs.getString(KEY_PROVINCE, null),
                routeGuideSelectedCity = prefs.getString(KEY_CITY, null),
                routeGuideSort = prefs.getString(KEY_SORT, null) ?: it.routeGuideSort,
                routeGuideFilter = prefs.getString(KEY_FILTER, null) ?: it.routeGuideFilter,
            )
        }
    }

    private fun saveSelection() {
        val state = readState()
        // putString with null acts as remove, so a cleared province or city drops its key and is
        // restored as null.
        prefs.edit()
            .putString(KEY_PROVINCE, state.routeGuideSelectedProvince)
            .putString(KEY_CITY, state.routeGuideSelectedCity)
            .putString(KEY_SORT, state.routeGuideSort)
            .putString(KEY_FILTER, state.routeGuideFilter)
            .apply()
    }

    /**
     * Keeps order and size; when no entry has the guide's id, the list is unchanged.
     */
    private fun List<RouteGuide>.replaceGuide(guide: RouteGuide): List<RouteGuide> =
        map { if (it.id == guide.id) guide else it }

    companion object {
        private const val KEY_PROVINCE = "routeGuideProvince"
        private const val KEY_CITY = "routeGuideCity"
        private const val KEY_SORT = "routeGuideSort"
        private const val KEY_FILTER = "routeGuideFilter"
    }
}
