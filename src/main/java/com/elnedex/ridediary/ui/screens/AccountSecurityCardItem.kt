/*
 * Wraps the deactivation card content in a rounded, surface-coloured card for use as a lazy list
 * item, passing the UI state and the open-deactivation callback straight through to
 * DeactivateAccountCardContent.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface

/**
 * Lazy项：账号安全卡片（含注销入口）。局部组件。
 */
@Composable
private fun LazyItemScope.AccountSecurityCardItem(
    uiState: RideDiaryUiState,
    onOpenDeactivateAccount: () -> Unit,
) {
    // Corners of 12.dp and the appSurface container colour set the frame; no modifier is passed,
    // so the content alone decides the card's size.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        // Both arguments are forwarded unchanged, so this item keeps no state of its own, and the
        // tap is handled by the caller's callback.
        DeactivateAccountCardContent(
            uiState = uiState,
            onOpenDeactivateAccount = onOpenDeactivateAccount,
        )
    }
}
