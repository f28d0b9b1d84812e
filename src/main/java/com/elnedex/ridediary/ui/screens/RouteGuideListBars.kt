/*
 * Draws the route-guide list's filter and sort chip rows, error banner, empty state and load-more
 * control from RideDiaryUiState, and reports choices through callbacks. Both chip rows share
 * RouteGuideChipRow, which marks the chip whose key equals the state's current value and reports
 * the key on a tap. SoftPanel and SoftButton give the empty and load-more pieces their rounded
 * look. Nothing here changes state itself.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.components.Notice
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

// The bars and panels of the route-guide list (RouteGuideListScreen).

/** A small pill-shaped text button. */
@Composable
internal fun SoftButton(text: String, onClick: () -> Unit) {
    // The background comes before clickable and padding, so the whole pill, padding included, is
    // tappable; a 999dp radius fully rounds the ends at any height.
    Text(
        text = text,
        color = appTextPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(appSurfaceElevated, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** A full-width rounded surface holding a short message or a control. */
@Composable
internal fun SoftPanel(content: @Composable ColumnScope.() -> Unit) {
    // Content is centred horizontally, so the empty-state lines and the load-more button sit in
    // the middle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurface, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** 全部 / 我发布的 / 我骑过的. 全部 passes null, which the caller turns into "all". */
@Composable
internal fun RouteGuideFilterBar(state: RideDiaryUiState, onSelectFilter: (String?) -> Unit) {
    // Only "all" maps to null; picking "mine" passes "mine" unchanged. The chip is matched against
    // routeGuideFilter as stored, so a state holding "all" marks 全部.
    RouteGuideChipRow(
        options = listOf("all" to "全部", "mine" to "我发布的", "ridden" to "我骑过的"),
        selected = state.routeGuideFilter,
        onSelect = { onSelectFilter(it.takeUnless { key -> key == "all" }) },
    )
}

/** 最新 (latest) / 最热 (hot). */
@Composable
internal fun RouteGuideSortBar(state: RideDiaryUiState, onSelectSort: (String) -> Unit) {
    // Keys pass straight through; unlike the filter bar, no key maps to null.
    RouteGuideChipRow(
        options = listOf("latest" to "最新", "hot" to "最热"),
        selected = state.routeGuideSort,
        onSelect = onSelectSort,
    )
}

@Composable
private fun RouteGuideChipRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A chip is marked only when selected equals its key; a value matching no key marks none.
        options.forEach { (key, label) ->
            FilterChip(
                selected = selected == key,
                onClick = { onSelect(key) },
                label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = appSurfaceAlt,
                    labelColor = appTextSecondary,
                    selectedContainerColor = appAccentCyan.copy(alpha = 0.15f),
                    selectedLabelColor = appAccentCyan
                )
            )
        }
    }
}

/** Shown only while routeGuideErrorMessage is set. */
@Composable
internal fun RouteGuideErrorBanner(state: RideDiaryUiState) {
    // orEmpty turns a null message into an empty notice.
    Notice(state.routeGuideErrorMessage.orEmpty())
}

@Composable
internal fun RouteGuideEmptyState(province: String?) {
    SoftPanel {
        // With a province X the line reads X暂无攻略; without one it reads just 暂无攻略.
        Text(
            text = if (province == null) "暂无攻略" else "${province}暂无攻略",
            color = appTextPrimary,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "点「添加攻略」分享你跑过的好路线",
            color = appTextSecondary,
            fontSize = 12.sp,
        )
    }
}

/** Stays on screen while the next page loads, but taps are ignored then. */
@Composable
internal fun RouteGuideLoadMore(state: RideDiaryUiState, onLoadMoreGuides: () -> Unit) {
    SoftPanel {
        // While isRouteGuidesLoadingMore is true the label shows the loading text and the guard
        // drops taps, so repeated taps cannot request the same page twice.
        SoftButton(
            text = if (state.isRouteGuidesLoadingMore) "加载中…" else "加载更多",
            onClick = { if (!state.isRouteGuidesLoadingMore) onLoadMoreGuides() },
        )
    }
}
