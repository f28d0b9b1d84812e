/*
 * Supplies the label for the bulk sync button, driven only by isUploadingAllTracks.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.RideDiaryUiState

/**
 * There is no role check here, because the caller only shows this text to members with pending
 * tracks.
 */
@Composable
fun RowScope.CloudUploadButtonText(uiState: RideDiaryUiState) {
	// 批量同步按钮文案根据上传状态切换为“正在同步...”或同步提示。
	Text(
		text = if (uiState.isUploadingAllTracks) "正在同步..." else "将本机游客记录同步到账号",
		fontSize = 14.sp
	)
}
