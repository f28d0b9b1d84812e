/*
 * Shows the favorite button's text with the current count, and the wording switches on
 * isFavorited.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublicTrackDetail

@Composable
/**
 * 收藏按钮文案：根据是否已收藏显示“收藏”或“取消收藏”及收藏数。
 */
fun RowScope.DetailFavoriteLabel(detail: PublicTrackDetail) {
    // Both branches append favoriteCount. For example, favorited with a count of 3 shows the
    // cancel text followed by 3.
    Text(if (detail.track.isFavorited) "取消收藏 ${detail.track.favoriteCount}" else "收藏 ${detail.track.favoriteCount}", fontSize = 14.sp)
}
