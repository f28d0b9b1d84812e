/*
 * Builds the body of the cloud backup card from the current UI state and three callbacks. The main
 * button is enabled only for members: it calls the refresh callback and then sets
 * selectedCloudBackupPage to true. A bulk upload button appears only for members who still have
 * pending local tracks. Guests see a disabled main button and the note.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
fun ColumnScope.CloudBackupCardContent(
	uiState: RideDiaryUiState,
	onRefreshCloudTracks: () -> Unit,
	selectedCloudBackupPage: MutableState<Boolean>,
	onUploadAllPendingTracks: () -> Unit,
) {
	// 云端备份卡片：刷新列表、进入列表、同步本地待上传轨迹。
	Column(
		modifier = Modifier.padding(12.dp),
		verticalArrangement = Arrangement.spacedBy(8.dp),
		horizontalAlignment = Alignment.Start
	) {
		Text("云端备份与同步", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
		val isMember = uiState.currentSessionRole == "member"
		// A track is pending only if it has no uploader id, has fewer uploaded points than total
		// points, and is not a downloaded copy. For example, 40 of 100 points uploaded with no
		// uploader id counts as pending, but a downloaded track never does.
		val hasPendingTracks = uiState.localTracks.any {
			it.uploadedByUserId == null && it.uploadedPointCount < it.pointCount && !it.isDownloaded
		}

		// Both steps run in the same click handler, with the refresh callback invoked before the
		// page flag is set.
		Button(
			onClick = {
				onRefreshCloudTracks()
				selectedCloudBackupPage.value = true
			},
			enabled = isMember,
			modifier = Modifier
				.fillMaxWidth()
				.defaultMinSize(minHeight = appButtonMinHeight)
		) { CloudBackupButtonText(uiState) }

		// While a bulk upload runs, the button stays visible but disabled, so it cannot be clicked
		// again until isUploadingAllTracks clears.
		if (isMember && hasPendingTracks) {
			OutlinedButton(
				onClick = onUploadAllPendingTracks,
				enabled = !uiState.isUploadingAllTracks,
				modifier = Modifier
					.fillMaxWidth()
					.defaultMinSize(minHeight = appButtonMinHeight)
			) { CloudUploadButtonText(uiState) }
		}
		// This note is shown to every user, members included.
		Text(
			text = "登录账号后可使用云端备份与多设备同步；游客记录只保存在当前手机内。",
			color = appTextSecondary,
			fontSize = 12.sp
		)
	}
}
