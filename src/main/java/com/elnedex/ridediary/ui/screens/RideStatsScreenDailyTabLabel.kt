/*
 * Draws the daily tab's fixed title, extra bold only while selectedTab holds 0 and normal weight
 * otherwise.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

private class RideStatsScreenDailyTabLabel(private val selectedTab: MutableState<Int>) {
    @Composable
    operator fun invoke() {
        Text(
            "按日统计",
            fontWeight = if (selectedTab.value == 0) FontWeight.ExtraBold else FontWeight.Normal
        )
    }
}
