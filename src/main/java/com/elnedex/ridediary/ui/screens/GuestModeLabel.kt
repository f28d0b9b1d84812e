/*
 * Builds the text of the guest-mode button, which changes with whether a guest session is active.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState

@Composable
private fun RowScope.GuestModeLabel(uiState: RideDiaryUiState) {
    Text(
        text = if (uiState.currentGuestSessionId == null) "以游客模式使用" else "正在以游客模式使用",
        fontSize = 14.sp
    )
}

/** The guest-mode button's label as a Row content lambda. */
internal fun GuestModeButtonLabel(uiState: RideDiaryUiState): @Composable RowScope.() -> Unit = { GuestModeLabel(uiState) }
