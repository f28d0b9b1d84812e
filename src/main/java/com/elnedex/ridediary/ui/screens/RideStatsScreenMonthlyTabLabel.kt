package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * Draws the monthly tab's fixed title, extra bold only while selectedTab holds 1 and normal weight
 * otherwise.
 */
private class RideStatsScreenMonthlyTabLabel(private val selectedTab: MutableState<Int>) {
    @Composable
    operator fun invoke() {
        Text(
            "按月统计",
            fontWeight = if (selectedTab.value == 1) FontWeight.ExtraBold else FontWeight.Normal
        )
    }
}
