/*
 * Draws two equal-width tab chips inside a lazy list item that switch the feedback screen between
 * submitting and history. Each chip is marked selected by comparing the caller-owned selectedTab
 * state with its own FeedbackTab value, and it writes that value on click. Both chips then
 * recompose with the new highlight.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class FeedbackTabsRow(
    private val selectedTab: MutableState<FeedbackTab>
) {
    @Composable
    operator fun LazyItemScope.invoke() = Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // With weight(1f) on both chips, they split the width left after the 8dp gap evenly, so
        // neither chip's label length changes its size.
        FeedbackTabChip(
            label = "提交反馈",
            selected = selectedTab.value == FeedbackTab.SUBMIT,
            onClick = { selectedTab.value = FeedbackTab.SUBMIT },
            modifier = Modifier.weight(1f)
        )
        FeedbackTabChip(
            label = "反馈历史",
            selected = selectedTab.value == FeedbackTab.HISTORY,
            onClick = { selectedTab.value = FeedbackTab.HISTORY },
            modifier = Modifier.weight(1f)
        )
    }
}
