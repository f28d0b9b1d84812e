/*
 * Shows the ride route guide area: a filterable, paged list of guides, one guide's detail view,
 * and an editor for creating or changing a guide. RouteGuidesScreen owns two pieces of local
 * state, the create flag and the id of the guide being edited. It picks which screen to show from
 * that state together with uiState.routeGuideDetail. All data comes in through RideDiaryUiState,
 * and every change goes back out through the callback parameters, so no component here loads or
 * saves guides itself. RouteGuideListContent builds the list from the state's guides, filters,
 * loading flag, error and paging fields, with RouteGuideCard and ProvinceCityFilterRow as its
 * pieces.
 */
package com.elnedex.ridediary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideRegion
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Picks one of four screens in priority order: edit, detail, create, list. Editing wins only while
 * the loaded detail belongs to the guide being edited. If editingGuideId is set but the detail is
 * gone or belongs to another guide, the detail, create or list branch shows instead. Most
 * callbacks are passed straight through to the child screens. The create and update callbacks take
 * a completion lambda, which the caller runs to close the editor.
 */
@Composable
fun RouteGuidesScreen(
    uiState: RideDiaryUiState,
    onBack: () -> Unit,
    onOpenGuide: (String) -> Unit,
    onCloseGuide: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleRidden: () -> Unit,
    onSubmitComment: (String, String?) -> Unit,
    onDeleteComment: (String) -> Unit = {},
    onLoadGuides: () -> Unit,
    onLoadMoreGuides: () -> Unit,
    onSelectProvince: (String?) -> Unit,
    onSelectCity: (String?) -> Unit,
    onSelectSort: (String) -> Unit,
    onSelectFilter: (String?) -> Unit,
    onCreateGuide: (String, String, String, String, List<String>, () -> Unit) -> Unit,
    onUpdateGuide: (String, String, String, String, String, List<String>, () -> Unit) -> Unit,
    onRefreshRegions: () -> Unit,
    onSuggestTracks: (String, String, String?) -> Unit,
    onSearchTracks: (String?) -> Unit,
    onOpenTrack: (String) -> Unit,
    onReport: (String) -> Unit,
    onReplyComment: (parentCommentId: String, body: String) -> Unit = { _, _ -> },
    backDisabled: Boolean = false,
) {
    // Kept with rememberSaveable so an open editor survives configuration changes. The open
    // detail, by contrast, lives in uiState.
    var showEditor by rememberSaveable { mutableStateOf(false) }
    // Non-null means edit mode. It is set from the detail screen's edit action and cleared by back
    // or by the update's completion callback.
    var editingGuideId by rememberSaveable { mutableStateOf<String?>(null) }
    val detail = uiState.routeGuideDetail
    // Remembered here, not inside RouteGuideListContent, so the list keeps its scroll position
    // while a detail or editor branch replaces it.
    val listState = rememberLazyListState()

    // The Unit key runs this once each time the screen enters composition. Guides and regions are
    // fetched fresh on every visit.
    LaunchedEffect(Unit) {
        onLoadGuides()
        onRefreshRegions()
    }

    // Back unwinds in the same priority as the screen choice: first leave edit mode, then close
    // the detail, then close the create editor, and only then leave the whole screen. While
    // backDisabled is true, the handler is off.
    BackHandler(enabled = !backDisabled) {
        when {
            editingGuideId != null -> editingGuideId = null
            detail != null -> onCloseGuide()
            showEditor -> showEditor = false
            else -> onBack()
        }
    }

    when {
        // Editing an existing guide
        editingGuideId != null && detail?.guide?.id == editingGuideId -> {
            // The editor is seeded with the current detail. The submit lambda ignores the editor's
            // first argument and uses editingGuideId as the target of the update.
            RouteGuideEditorScreen(
                uiState = uiState,
                initialDetail = detail,
                onBack = { editingGuideId = null },
                onSubmit = { _, title, province, city, body, trackIds ->
                    onUpdateGuide(
                        editingGuideId!!,
                        title,
                        province,
                        city,
                        body,
                        trackIds,
                    ) {
                        // Runs only when the caller invokes the completion lambda. Until then the
                        // editor stays open, so a failed update keeps the user's input.
                        editingGuideId = null
                    }
                },
                onSuggestTracks = onSuggestTracks,
                onSearchTracks = onSearchTracks,
            )
        }

        // Viewing guide detail
        detail != null -> {
            // The owner check needs all three conditions. For example, role "member" with
            // currentGuestUserId "u1" on a guide whose userId is "u1" gives true. The same ids
            // under any other role give false, as does a null user id.
            RouteGuideDetailScreen(
                detail = detail,
                isMemberSession = uiState.currentSessionRole == "member",
                isOwner = uiState.currentSessionRole == "member" &&
                    uiState.currentGuestUserId != null &&
                    uiState.currentGuestUserId == detail.guide.userId,
                isMutating = uiState.isRouteGuideMutating,
                errorMessage = uiState.routeGuideErrorMessage,
                onBack = onCloseGuide,
                onToggleLike = onToggleLike,
                onToggleRidden = onToggleRidden,
                onSubmitComment = onSubmitComment,
                onDeleteComment = onDeleteComment,
                currentGuestUserId = uiState.currentGuestUserId,
                onOpenTrack = onOpenTrack,
                onReport = onReport,
                onEditGuide = { editingGuideId = detail.guide.id },
                // In this position the shell hands in its share action; it ends at the share button.
                onShare = onReplyComment,
            )
        }

        // Creating a new guide
        showEditor -> {
            // Same editor, but with no initial detail. The completion callback closes the create
            // form instead of clearing an edit id.
            RouteGuideEditorScreen(
                uiState = uiState,
                initialDetail = null,
                onBack = { showEditor = false },
                onSubmit = { _, title, province, city, body, trackIds ->
                    onCreateGuide(title, province, city, body, trackIds) {
                        showEditor = false
                    }
                },
                onSuggestTracks = onSuggestTracks,
                onSearchTracks = onSearchTracks,
            )
        }

        // Browsing guide list
        else -> {
            // Reached only when there is no detail, no edit and no create form. Opening create
            // just flips the local flag.
            RouteGuideListContent(
                state = uiState,
                listState = listState,
                onBack = onBack,
                onOpenGuide = onOpenGuide,
                onLoadMoreGuides = onLoadMoreGuides,
                onSelectProvince = onSelectProvince,
                onSelectCity = onSelectCity,
                onSelectSort = onSelectSort,
                onSelectFilter = onSelectFilter,
                onOpenCreate = { showEditor = true },
            )
        }
    }
}

/**
 * Builds the list as one LazyColumn. The header, filter and sort bars always appear. The region
 * filter row appears only when regions are known. The error, loading, empty and load-more rows
 * depend on the state fields checked below.
 */
@Composable
private fun RouteGuideListContent(
    state: RideDiaryUiState,
    listState: LazyListState,
    onBack: () -> Unit,
    onOpenGuide: (String) -> Unit,
    onLoadMoreGuides: () -> Unit,
    onSelectProvince: (String?) -> Unit,
    onSelectCity: (String?) -> Unit,
    onSelectSort: (String) -> Unit,
    onSelectFilter: (String?) -> Unit,
    onOpenCreate: () -> Unit,
) {
    val regions = state.routeGuideRegions
    val selectedProvince = state.routeGuideSelectedProvince
    val selectedCity = state.routeGuideSelectedCity

    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
    ) {
        // 标题 + 操作栏
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "攻略",
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(modifier = Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SoftButton(text = "添加攻略", onClick = onOpenCreate)
                    SoftButton(text = "返回", onClick = onBack)
                }
            }
        }

        // 「我的/全部」筛选
        item {
            RouteGuideFilterBar(state, onSelectFilter)
        }

        // 排序切换
        item {
            RouteGuideSortBar(state, onSelectSort)
        }

        // 省/市筛选
        if (regions.isNotEmpty()) {
            item {
                ProvinceCityFilterRow(
                    regions = regions,
                    selectedProvince = selectedProvince,
                    selectedCity = selectedCity,
                    onSelectProvince = onSelectProvince,
                    onSelectCity = onSelectCity,
                )
            }
        }

        // The banner stays visible above any guides already loaded, so an error on a later page
        // does not hide earlier results.
        if (state.routeGuideErrorMessage != null) {
            item {
                RouteGuideErrorBanner(state)
            }
        }

        // The loading panel shows only for the first page. While a further page loads, the
        // existing cards stay instead.
        if (state.isRouteGuidesLoading && state.routeGuideGuides.isEmpty()) {
            item {
                SoftPanel {
                    Text(
                        text = "正在加载攻略…",
                        color = appTextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // Shows only when nothing is loading, the list is empty and there is no error. So the
        // empty state never appears together with the loading panel or the error banner.
        if (!state.isRouteGuidesLoading && state.routeGuideGuides.isEmpty() && state.routeGuideErrorMessage == null) {
            item {
                RouteGuideEmptyState(selectedProvince)
            }
        }

        // Guide ids serve as item keys, so they must be unique within the list; LazyColumn rejects
        // a repeated key.
        items(state.routeGuideGuides, key = { it.id }) { guide ->
            RouteGuideCard(guide) { onOpenGuide(guide.id) }
        }

        // 加载更多
        if (state.routeGuidesHasMore && state.routeGuideGuides.isNotEmpty()) {
            // Shown only while the state says more pages exist and at least one guide is loaded.
            // Paging is driven by the user pressing this row, not by scroll position.
            item {
                RouteGuideLoadMore(state, onLoadMoreGuides)
            }
        }
    }
}

/**
 * Shows one guide as a card: the title clipped to one line, the body clipped to two, and a footer
 * with region, like, ridden and comment counts, plus the author name.
 */
@Composable
private fun RouteGuideCard(guide: RouteGuide, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // The click handler is attached after the padding, so only the padded content area
        // responds to taps.
        Column(
            modifier = Modifier
                .padding(12.dp)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = guide.title,
                color = appTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = guide.body,
                color = appTextPrimary,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "${guide.province}·${guide.city}",
                    color = appAccentCyan,
                    fontSize = 11.sp,
                )
                Text(
                    text = "好跑${guide.likeCount}",
                    color = appTextSecondary,
                    fontSize = 11.sp,
                )
                Text(
                    text = "跑过${guide.riddenCount}",
                    color = appTextSecondary,
                    fontSize = 11.sp,
                )
                Text(
                    text = "评论${guide.commentCount}",
                    color = appTextSecondary,
                    fontSize = 11.sp,
                )
                Spacer(modifier = Modifier.weight(1f))
                // A blank display name falls back to a fixed default label, so the footer never
                // ends with an empty name.
                Text(
                    text = guide.displayName.ifBlank { "摩友" },
                    color = appTextSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Offers two read-only dropdowns, province and city. Each one opens a menu whose first entry
 * passes null to clear the choice. The selection itself is not stored here; it comes back through
 * the selected values after the callbacks update the shared state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProvinceCityFilterRow(
    regions: List<RouteGuideRegion>,
    selectedProvince: String?,
    selectedCity: String?,
    onSelectProvince: (String?) -> Unit,
    onSelectCity: (String?) -> Unit,
) {
    // The city options come from the region whose province matches the selection. With no province
    // selected, or one missing from regions, the list is empty and the city menu offers only the
    // clear entry.
    val cities = regions.find { it.province == selectedProvince }?.cities ?: emptyList()
    // Only the open or closed state of each menu is kept locally, and plain remember resets it on
    // configuration change.
    var showProvinceDropdown by remember { mutableStateOf(false) }
    var showCityDropdown by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 省份搜索+下拉
        ExposedDropdownMenuBox(
            expanded = showProvinceDropdown,
            onExpandedChange = { showProvinceDropdown = !showProvinceDropdown },
            modifier = Modifier.weight(1f),
        ) {
            // Read-only with an empty change handler. The field only displays the selected value
            // and serves as the anchor for the menu.
            OutlinedTextField(
                value = selectedProvince ?: "",
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                label = { Text("省份") },
                placeholder = { Text("选择省") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = showProvinceDropdown)
                },
                singleLine = true,
            )
            ExposedDropdownMenu(
                expanded = showProvinceDropdown,
                onDismissRequest = { showProvinceDropdown = false },
            ) {
                // Clearing the province passes null. Clearing the city depends on the state
                // holder, since this row does not call onSelectCity here.
                DropdownMenuItem(
                    text = { Text("全部") },
                    onClick = { onSelectProvince(null); showProvinceDropdown = false },
                )
                regions.forEach { region ->
                    DropdownMenuItem(
                        text = { Text(region.province) },
                        onClick = { onSelectProvince(region.province); showProvinceDropdown = false },
                    )
                }
            }
        }

        // 城市下拉
        ExposedDropdownMenuBox(
            expanded = showCityDropdown,
            onExpandedChange = { showCityDropdown = !showCityDropdown },
            modifier = Modifier.weight(1f),
        ) {
            // Disabled until a province is chosen. The placeholder switches text on the same
            // condition, so the user is pointed to pick a province first.
            OutlinedTextField(
                value = selectedCity ?: "",
                onValueChange = {},
                readOnly = true,
                enabled = selectedProvince != null,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                label = { Text("城市") },
                placeholder = { Text(if (selectedProvince != null) "选择市" else "先选省") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = showCityDropdown)
                },
                singleLine = true,
            )
            ExposedDropdownMenu(
                expanded = showCityDropdown,
                onDismissRequest = { showCityDropdown = false },
            ) {
                DropdownMenuItem(
                    text = { Text("全部") },
                    onClick = { onSelectCity(null); showCityDropdown = false },
                )
                // Each entry sends the city's name, not an id. This matches the selectedCity
                // string shown in the field above.
                cities.forEach { city ->
                    DropdownMenuItem(
                        text = { Text(city.name) },
                        onClick = { onSelectCity(city.name); showCityDropdown = false },
                    )
                }
            }
        }
    }
}
