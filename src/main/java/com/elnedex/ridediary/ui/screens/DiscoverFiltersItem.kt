/*
 * Renders the filter block shown as one lazy-list item on the discover screen: a row of primary
 * filter chips ending in a route-guides shortcut and, only while the discovery filter is active,
 * rows for distance range, sort order and tag visibility. The composable keeps no state of its
 * own. Each tap is reported through callbacks, usually as a pair: one updates UI state (for
 * example onDiscoverySortSelected) and one passes a plain value onward, such as a sort string, a
 * distance in meters or a tag. A chip only shows as selected once the caller passes the new value
 * back in as a parameter. Private helpers turn each enum value into a one-line localized label.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.R
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appTextInverse
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Declared on LazyItemScope so it can be emitted from inside an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.DiscoverFiltersItem(
    filter: DiscoverFilter,
    onDiscoverFilterSelected: (String) -> Unit,
    onRouteGuidesSelected: () -> Unit,
    discoverySort: DiscoverySort,
    onDiscoverySortSelected: (DiscoverySort) -> Unit,
    onSortSelected: (String) -> Unit,
    showsTags: Boolean,
    onShowsTagsChanged: (Boolean) -> Unit,
    distanceRange: DiscoveryDistanceFilter,
    onDistanceRangeChanged: (DiscoveryDistanceFilter) -> Unit,
    onDistanceRangeSelected: (Int?) -> Unit,
    selectedTag: String?,
    onSelectedTagChanged: (String?) -> Unit,
    onTagSelected: (String?) -> Unit,
    citySearchQuery: String,
    onCitySearchQueryChanged: (String) -> Unit,
    onRefreshCities: () -> Unit,
    onRefreshCreditRank: (String?) -> Unit,
    onRefreshLocation: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // CREDIT_RANK is filtered out, so the row shows the remaining entries in declaration
            // order. The route-guides chip is always added after them.
            DiscoverFilter.entries
                .filterNot { it == DiscoverFilter.CREDIT_RANK }
                .forEach { item ->
                    FilterChip(
                        selected = filter == item,
                        onClick = {
                            onDiscoverFilterSelected(item.name)
                            when (item) {
                                // Entering Discovery refreshes the location first, then re-sends
                                // the current sort as a string so the list reloads with the sort
                                // the user last chose; for example, a NEAREST sort sends
                                // "nearest".
                                DiscoverFilter.DISCOVERY -> {
                                    onRefreshLocation()
                                    // This enum-to-string mapping has to stay identical to the one
                                    // in the sort row and to the "hot" literals used for
                                    // RECOMMENDED elsewhere in this function.
                                    onSortSelected(
                                        when (discoverySort) {
                                            DiscoverySort.RECOMMENDED -> "hot"
                                            DiscoverySort.NEAREST -> "nearest"
                                            DiscoverySort.LATEST -> "latest"
                                        }
                                    )
                                }
                                // Switching to this filter clears the tag in both UI state and the
                                // downstream selection, so a tag picked under Discovery does not
                                // carry over.
                                DiscoverFilter.DOWNLOADED -> {
                                    onSelectedTagChanged(null)
                                    onTagSelected(null)
                                }
                                DiscoverFilter.CITY_FILTER -> {
                                    onSelectedTagChanged(null)
                                    onTagSelected(null)
                                    // The city search text is reset to empty each time this chip
                                    // is tapped, even if city filtering is already selected.
                                    onCitySearchQueryChanged("")
                                    // Only NEAREST is replaced, by RECOMMENDED sent as "hot";
                                    // LATEST and RECOMMENDED are left unchanged.
                                    if (discoverySort == DiscoverySort.NEAREST) {
                                        onDiscoverySortSelected(DiscoverySort.RECOMMENDED)
                                        onSortSelected("hot")
                                    }
                                    // Called last, after the tag, query and sort resets have been
                                    // reported.
                                    onRefreshCities()
                                }
                                DiscoverFilter.CREDIT_RANK -> {
                                    onSelectedTagChanged(null)
                                    onTagSelected(null)
                                    onRefreshCreditRank(null)
                                }
                            }
                        },
                        label = { DiscoverFilterChipLabel(item) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = appSurfaceAlt,
                            labelColor = appTextSecondary,
                            selectedContainerColor = appAccentCyan.copy(alpha = 0.15f),
                            selectedLabelColor = appAccentCyan
                        )
                    )
                }
            // Always unselected, so it works as a button rather than a toggle. The zero-width
            // transparent border removes the default chip outline so only the green container
            // shows.
            FilterChip(
                selected = false,
                onClick = onRouteGuidesSelected,
                label = { RouteGuidesChipLabel() },
                border = BorderStroke(0.dp, Color.Transparent),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = appAccentGreen,
                    labelColor = appTextInverse
                )
            )
        }

        // The distance, sort and tag rows exist only under DISCOVERY; every other filter shows
        // just the top row.
        if (filter == DiscoverFilter.DISCOVERY) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                DiscoveryDistanceFilter.entries.forEach { item ->
                    FilterChip(
                        selected = distanceRange == item,
                        onClick = {
                            onDistanceRangeChanged(item)
                            onDistanceRangeSelected(item.maxDistanceMeters?.toInt())
                            // Changing the distance resets the sort order
                            onDiscoverySortSelected(DiscoverySort.RECOMMENDED)
                            onSortSelected("hot")
                        },
                        label = { DiscoverDistanceChipLabel(item) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = appSurfaceAlt,
                            labelColor = appTextSecondary,
                            selectedContainerColor = appAccentCyan.copy(alpha = 0.15f),
                            selectedLabelColor = appAccentCyan
                        )
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping the sort that is already selected still fires both callbacks, which
                // re-sends the same sort string.
                DiscoverySort.entries.forEach { item ->
                    FilterChip(
                        selected = discoverySort == item,
                        onClick = {
                            onDiscoverySortSelected(item)
                            onSortSelected(
                                when (item) {
                                    DiscoverySort.RECOMMENDED -> "hot"
                                    DiscoverySort.NEAREST -> "nearest"
                                    DiscoverySort.LATEST -> "latest"
                                }
                            )
                        },
                        label = { DiscoverSortChipLabel(item) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = appSurfaceAlt,
                            labelColor = appTextSecondary,
                            selectedContainerColor = appAccentCyan.copy(alpha = 0.15f),
                            selectedLabelColor = appAccentCyan
                        )
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilterChip(
                    selected = showsTags,
                    onClick = { onShowsTagsChanged(!showsTags) },
                    label = { DiscoverShowsTagsChipLabel(showsTags) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = appSurfaceAlt,
                        labelColor = appTextSecondary,
                        selectedContainerColor = appAccentCyan.copy(alpha = 0.15f),
                        selectedLabelColor = appAccentCyan
                    )
                )
                // The clear button appears only while a tag is set. It clears the tag with the
                // same state-plus-downstream pair of calls that the filter chips use.
                if (selectedTag != null) {
                    Spacer(Modifier.width(6.dp))
                    TextButton(
                        onClick = {
                            onSelectedTagChanged(null)
                            onTagSelected(null)
                        },
                        content = { ClearTagButtonLabel() }
                    )
                }
            }
        }
    }
}

@Composable
private fun DiscoverFilterChipLabel(filter: DiscoverFilter) {
    // Each DiscoverFilter value has its own string resource, including CREDIT_RANK, even though
    // this file's chip row leaves that value out.
    Text(
        text = when (filter) {
            DiscoverFilter.DISCOVERY -> stringResource(R.string.filter_discovery)
            DiscoverFilter.DOWNLOADED -> stringResource(R.string.filter_popular)
            DiscoverFilter.CITY_FILTER -> stringResource(R.string.filter_city_filter)
            DiscoverFilter.CREDIT_RANK -> stringResource(R.string.filter_credit_rank)
        },
        maxLines = 1
    )
}

@Composable
private fun RouteGuidesChipLabel() {
    // Unlike the other chip labels, this one disables soft wrap and ends in an ellipsis when cut
    // off, so the last chip in the row stays on a single line.
    Text(
        text = stringResource(R.string.filter_route_guides),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun DiscoverDistanceChipLabel(filter: DiscoveryDistanceFilter) {
    // UNLIMITED is shown with the nationwide string; the other values each map to their own
    // distance string.
    Text(
        text = when (filter) {
            DiscoveryDistanceFilter.WITHIN_10KM -> stringResource(R.string.discovery_distance_10km)
            DiscoveryDistanceFilter.WITHIN_50KM -> stringResource(R.string.discovery_distance_50km)
            DiscoveryDistanceFilter.WITHIN_100KM -> stringResource(R.string.discovery_distance_100km)
            DiscoveryDistanceFilter.UNLIMITED -> stringResource(R.string.discovery_distance_nationwide)
        },
        maxLines = 1
    )
}

@Composable
private fun DiscoverSortChipLabel(sort: DiscoverySort) {
    // Labels follow the enum, while the strings sent to onSortSelected are mapped separately in
    // the chip click handlers.
    Text(
        text = when (sort) {
            DiscoverySort.RECOMMENDED -> stringResource(R.string.discovery_sort_recommended)
            DiscoverySort.NEAREST -> stringResource(R.string.discovery_sort_nearest)
            DiscoverySort.LATEST -> stringResource(R.string.discovery_sort_latest)
        },
        maxLines = 1
    )
}

@Composable
private fun DiscoverShowsTagsChipLabel(showsTags: Boolean) {
    // The label names the action a tap will take rather than the current state: when tags are
    // shown it offers to hide them, and otherwise it offers to show them.
    Text(
        text = if (showsTags) {
            stringResource(R.string.discovery_hide_tags_action)
        } else {
            stringResource(R.string.discovery_show_tags_action)
        },
        maxLines = 1
    )
}

@Composable
private fun ClearTagButtonLabel() {
    // Soft wrap is disabled so the button label stays on one line next to the tag chip. Without an
    // overflow setting, any overflowing text is clipped rather than ellipsized.
    Text(
        text = stringResource(R.string.screen_my_clear_tag_filter),
        maxLines = 1,
        softWrap = false
    )
}
