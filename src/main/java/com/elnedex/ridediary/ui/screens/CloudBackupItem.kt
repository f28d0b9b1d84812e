/*
 * Shows the cloud backup section as a card with 12dp rounded corners on the app surface colour.
 * All four parameters go unchanged into CloudBackupCardContent, which draws the card's contents.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
private fun CloudBackupItem(
    uiState: RideDiaryUiState,
    onRefreshCloudTracks: () -> Unit,
    selectedCloudBackupPage: MutableState<Boolean>,
    onUploadAllPendingTracks: () -> Unit
) {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = appSurface)
            ) {
                CloudBackupCardContent(
                    uiState = uiState,
                    onRefreshCloudTracks = onRefreshCloudTracks,
                    selectedCloudBackupPage = selectedCloudBackupPage,
                    onUploadAllPendingTracks = onUploadAllPendingTracks
                )
            }
        }
