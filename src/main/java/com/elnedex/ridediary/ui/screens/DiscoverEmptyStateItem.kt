/*
 * Shows the shared empty state, using its saved-only form when the filter is DOWNLOADED.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composable

import com.elnedex.ridediary.ui.components.EmptyState

/** 无数据时的空状态展示 */
@Composable
internal fun DiscoverEmptyStateItem(
    discoverFilter: DiscoverFilter
) {
    EmptyState(
        savedOnly = discoverFilter == DiscoverFilter.DOWNLOADED
    )
}
