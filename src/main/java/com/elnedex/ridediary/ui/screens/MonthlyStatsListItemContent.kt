/*
 * Renders one row of a lazy monthly statistics list by looking up the entry at the given index and
 * drawing its card.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnedex.ridediary.model.MonthlyStats

private class MonthlyStatsListItemContent(private val items: List<MonthlyStats>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val stats = items[index]
        MonthlyStatsCard(stats)
    }
}
