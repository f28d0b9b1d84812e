/*
 * Draws the follow button's caption in bold 13 sp: the followed caption when isFollowing is true,
 * otherwise the follow caption.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("unused")
internal class PublicUserProfileFollowLabel(
    private val isFollowing: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (isFollowing) "已关注" else "关注", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

}
