/*
 * Draws a published track's stats inside a flow row: distance in kilometres, then the download,
 * like and favorite counts, then at most one status label.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.theme.appStatusOwn
import com.elnedex.ridediary.ui.theme.appStatusPositive
import com.elnedex.ridediary.ui.theme.appTextSecondary
import kotlin.math.round

@OptIn(ExperimentalLayoutApi::class)
internal class TrackCardStatusContent(
    private val track: PublishedTrack,
    private val isOwnTrack: Boolean,
    private val isLocallyDownloaded: Boolean,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Rounds to whole kilometres with `kotlin.math.round`, which rounds halves to even: 12,500
        // m gives 12.5 and becomes 12KM, while 13,500 m becomes 14KM.
        Text(
            "${round(track.totalDistanceMeters / 1000.0).toInt()}KM",
            color = appTextSecondary,
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
        Text(
            "下载${track.downloadCount}",
            color = appTextSecondary,
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
        Text(
            "赞${track.likeCount}",
            color = appTextSecondary,
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
        Text(
            "收藏${track.favoriteCount}",
            color = appTextSecondary,
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
        // The first true branch wins, so the priority is own track, then locally downloaded, then
        // favorited, then downloaded before. When none holds, no label is drawn.
        when {
            // Only the own-track label is bold and uses its own color.
            isOwnTrack -> Text(
                "自己的",
                color = appStatusOwn,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 13.sp,
            )
            isLocallyDownloaded -> Text(
                "已下载",
                color = appStatusPositive,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            )
            track.isFavorited -> Text(
                "已收藏",
                color = appStatusPositive,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            )
            track.isDownloaded -> Text(
                "下载过",
                color = appTextSecondary,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            )
        }
    }
}
