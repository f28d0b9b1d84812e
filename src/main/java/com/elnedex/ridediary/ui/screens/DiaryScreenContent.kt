/*
 * Packages the diary screen's full set of inputs into one object that can stand in for a
 * composable lambda of type (Composer, Int) -> Unit. These inputs are the UI state, list scroll
 * state, display flags, tab, filter and sort indices and every event callback. The values are
 * fixed at construction. Calling the object forwards each of them by name to diaryScreenContent,
 * together with the Composer and change flags it is given, so nothing is rendered until the caller
 * invokes it with a Composer.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.elnedex.ridediary.ui.RideDiaryUiState

/**
 * All properties are read-only vals, so an instance always renders the same inputs; showing
 * different values needs a new instance.
 */
internal class DiaryScreenContent(
    val uiState: RideDiaryUiState,
    val listState: LazyListState,
    val onRideSelected: (RideEntity) -> Unit,
    val onCalendarClick: () -> Unit,
    val onDateSelected: (java.util.Calendar?) -> Unit,
    val onFilterChange: (DistanceFilter?) -> Unit,
    val content: @Composable () -> Unit,
    val isEditing: Boolean,
    val onImportClick: () -> Unit,
    val onAddClick: () -> Unit,
    val showImport: Boolean,
    val onSettingsClick: () -> Unit,
    val onShareClick: () -> Unit,
    val onExportClick: () -> Unit,
    val onSearchClick: () -> Unit,
    val isSearching: Boolean,
    val onClearSearch: () -> Unit,
    val onQueryChange: (String?) -> Unit,
    val showFab: Boolean,
    val onDelete: (Any?) -> Unit,
    val onEdit: (Any?) -> Unit,
    val onBack: () -> Unit,
    val onNavigate: (InAppPage?) -> Unit,
    val tabIndex: Int,
    val filterIndex: Int,
    val sortOrder: Int,
    val scrollOffset: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The Int argument is passed through unchanged as changed, so the change flags the caller
     * supplies reach diaryScreenContent intact.
     */
    override fun invoke(composer: Composer, i: Int): Unit = diaryScreenContent(
        uiState = uiState,
        listState = listState,
        onRideSelected = onRideSelected,
        onCalendarClick = onCalendarClick,
        onDateSelected = onDateSelected,
        onFilterChange = onFilterChange,
        content = content,
        onImportClick = onImportClick,
        onAddClick = onAddClick,
        showImport = showImport,
        isEditing = isEditing,
        onSettingsClick = onSettingsClick,
        onShareClick = onShareClick,
        onExportClick = onExportClick,
        onSearchClick = onSearchClick,
        isSearching = isSearching,
        onClearSearch = onClearSearch,
        onQueryChange = onQueryChange,
        showFab = showFab,
        onDelete = onDelete,
        onEdit = onEdit,
        onBack = onBack,
        onNavigate = onNavigate,
        tabIndex = tabIndex,
        filterIndex = filterIndex,
        sortOrderIndex = sortOrder,
        sortOrder = scrollOffset,
        composer = composer,
        changed = i
    )
}
