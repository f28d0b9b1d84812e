/*
 * Holds the diary list's rides, monthly totals, tab and loading state, dialog flags and callbacks,
 * so it can be passed where a LazyListScope.() -> Unit block is expected. Invoking it calls
 * diaryListContent on the given scope with every stored value. The MutableState fields go in as
 * the same objects, so dialog flags written by the list content are seen by whoever built this
 * instance.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.ui.RideDiaryUiState

internal class DiaryScreenListContent(
    val rides: List<*>,
    val showCalendarDialog: MutableState<Boolean>,
    val showImportIntro: MutableState<Boolean>,
    val onCalendarClick: () -> Unit,
    val onImportClick: () -> Unit,
    val onRecordClick: () -> Unit,
    val selectedMonth: Int,
    val totalDistance: Double,
    val totalDuration: Double,
    val uiState: RideDiaryUiState,
    val weeklyRides: List<RideEntity>,
    val onRideSelected: (Any) -> Unit,
    val onDeleteAll: () -> Unit,
    val selectedRide: MutableState<*>,
    val selectedTab: Int,
    val onTabChange: (Int) -> Unit,
    val isLoading: Boolean,
    val onDateSelected: (Any) -> Unit,
    val onFilterChange: (Any) -> Unit,
    val showImportDialog: MutableState<Boolean>,
    val showDeleteDialog: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    /**
     * Several values change name on the way: selectedMonth becomes currentMonth, and the two
     * totals become the monthly distance in kilometres and the monthly duration in seconds.
     */
    override fun invoke(p1: LazyListScope): Unit = p1.diaryListContent(
        rides = rides,
        showCalendarDialog = showCalendarDialog,
        showImportIntro = showImportIntro,
        onCalendarClick = onCalendarClick,
        onImportClick = onImportClick,
        onRecordClick = onRecordClick,
        currentMonth = selectedMonth,
        monthlyTotalDistanceKm = totalDistance,
        monthlyTotalDurationSec = totalDuration,
        uiState = uiState,
        weeklyRides = weeklyRides,
        onRideSelected = onRideSelected,
        onDeleteAll = onDeleteAll,
        sortedRides = selectedRide,
        selectedTab = selectedTab,
        onTabChange = onTabChange,
        isLoading = isLoading,
        onDateSelected = onDateSelected,
        onFilterChange = onFilterChange,
        showImportDialog = showImportDialog,
        showDeleteDialog = showDeleteDialog
    )
}
