/*
 * Renders one row of a lazy daily statistics list by looking up the entry at the given index and
 * drawing its card.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnedex.ridediary.model.DailyStats

private class DailyStatsListItemContent(private val items: List<DailyStats>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val stats = items[index]
        DailyStatsCard(stats)
    }
}
