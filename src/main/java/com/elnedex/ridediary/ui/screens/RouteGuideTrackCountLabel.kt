/*
 * Shows the size of selectedTrackIds, with wording chosen by isEdit. Edit mode says the tracks are
 * linked and mentions removing them with ×. Otherwise the label just says they are selected, for
 * example three selected tracks.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan

@Composable
internal fun RouteGuideTrackCountLabel(
    isEdit: Boolean,
    selectedTrackIds: MutableState<List<String>>,
) {
    Text(
        if (isEdit) "已关联 ${selectedTrackIdsOf(selectedTrackIds).size} 条轨迹（点击 × 取消关联）"
        else "已选 ${selectedTrackIdsOf(selectedTrackIds).size} 条轨迹",
        color = appAccentCyan,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
