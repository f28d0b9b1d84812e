/*
 * Picks the dismiss label for the deactivation row. It reads deactivateConfirmStep on each
 * composition: true gives a back label, false a cancel label.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MineScreenDeactivateBackText(
    deactivateConfirmStep: MutableState<Boolean>,
) {
    Text(if (deactivateConfirmStep.value) "返回" else "取消")
}
