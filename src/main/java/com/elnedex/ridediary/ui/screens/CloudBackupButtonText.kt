/*
 * Picks the main cloud backup button label from the session role.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.RideDiaryUiState

/**
 * Only the exact role string "member" gets the view-records text; any other role value, such as a
 * guest one, gets the sign-in hint.
 */
@Composable
fun RowScope.CloudBackupButtonText(uiState: RideDiaryUiState) {
	// 登录用户显示“查看云端备份记录”，游客显示引导提示。
	Text(
		text = if (uiState.currentSessionRole == "member") "查看云端备份记录" else "登录账号后可查看",
		fontSize = 14.sp
	)
}
