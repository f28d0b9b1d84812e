/*
 * Draws the confirm button's label and picks one of two texts from deleteOriginalWhenMerge; the
 * state is read during composition, so flipping it recomposes the label with the other text.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class DiaryScreenDeleteLabel(
    private val deleteOriginalWhenMerge: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        Text(
            text = if (deleteOriginalWhenMerge.value) {
                "确认并删除原记录"
            } else {
                "确认并保留原记录"
            },
            fontSize = 14.sp,
        )
    }
}
