/*
 * Wraps the password-change section in a rounded surface card and owns its expand/collapse flag.
 * It passes that flag, a setter for it and both callbacks, unchanged, to
 * AccountSecurityPasswordCardContent, which draws the section's contents.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.AccountSecurityPasswordCard(
    uiState: RideDiaryUiState,
    onChangePassword: (currentPassword: String, newPassword: String, code: String) -> Unit,
    onRequestChangePasswordCode: () -> Unit
) {
    // The section starts collapsed. rememberSaveable keeps the flag through recomposition and
    // through activity recreation such as rotation, so a form the user has opened stays open.
    var expanded by rememberSaveable { mutableStateOf(false) }

    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = com.elnedex.ridediary.ui.theme.appSurface)
    ) {
        AccountSecurityPasswordCardContent(
            uiState = uiState,
            expanded = expanded,
            onExpandedChange = { expanded = it },
            onChangePassword = onChangePassword,
            onRequestChangePasswordCode = onRequestChangePasswordCode
        )
    }
}
