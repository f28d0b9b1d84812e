/*
 * Picks the upload button's label from the upload state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.LocalRideTrack

@Composable
internal fun RowScope.UploadButtonLabel(
    isUploading: Boolean,
    isUploaded: Boolean,
    track: LocalRideTrack,
) {
    Text(
        text = when {
            isUploading -> "上传中..."
            isUploaded -> "已上传到云端"
            track.uploadedPointCount > 0 -> "继续上传到云端"
            else -> "上传到云端"
        },
        fontSize = 14.sp,
    )
}
