/*
 * Shows a card with one row of five equal-width stats for a track owner. Following and follower
 * counts are read from a single track. Likes, favorites and downloads are totals over a list of
 * tracks.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.components.MiniStat
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
private fun OwnTrackStatsItem(
    track: PublishedTrack?,
    tracks: List<PublishedTrack>
) {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = appSurface)
            ) {
                // MiniStat gets Modifier.weight(1f) five times, so the five cells share the row
                // width equally after the four 8dp gaps.
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A null track shows "0" for both following and followers, not an empty cell.
                    MiniStat("关注", (track?.ownerFollowingCount ?: 0).toString(), Modifier.weight(1f))
                    MiniStat("粉丝", (track?.ownerFollowerCount ?: 0).toString(), Modifier.weight(1f))
                    // An empty list gives 0 for these three totals. For example, likeCount values
                    // 3 and 5 show "8".
                    MiniStat("获赞", tracks.sumOf { it.likeCount }.toString(), Modifier.weight(1f))
                    MiniStat("收藏", tracks.sumOf { it.favoriteCount }.toString(), Modifier.weight(1f))
                    MiniStat("下载", tracks.sumOf { it.downloadCount }.toString(), Modifier.weight(1f))
                }
            }
        }
