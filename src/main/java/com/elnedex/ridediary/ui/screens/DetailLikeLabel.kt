/*
 * Shows the like button's text with the current count, and the wording switches on isLiked.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublicTrackDetail

@Composable
/**
 * 点赞按钮文案：根据是否已点赞显示“点赞”或“取消点赞”及点赞数。
 */
fun RowScope.DetailLikeLabel(detail: PublicTrackDetail) {
    // Both branches append likeCount. For example, not liked with a count of 0 shows the like text
    // followed by 0.
    Text(if (detail.track.isLiked) "取消点赞 ${detail.track.likeCount}" else "点赞 ${detail.track.likeCount}", fontSize = 14.sp)
}
