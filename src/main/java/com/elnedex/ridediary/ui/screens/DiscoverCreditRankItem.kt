/*
 * Renders a card that ranks users by credit, built only from the given UI state: a title, then an
 * error or empty notice, then one row per entry, then a refresh button. It keeps no state of its
 * own. Name clicks and refresh presses go out through the two callbacks.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * 贡献分排行榜区块。
 * 渲染贡献分排行榜列表，展示用户排名、显示名和贡献分。
 * 提供刷新按钮和用户名点击回调。
 */
@Composable
internal fun DiscoverCreditRankItem(
    uiState: RideDiaryUiState,
    onRefreshCreditRank: (String?) -> Unit,
    onOwnerSelected: (String) -> Unit
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(
            modifier = Modifier.padding(appCardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "贡献分用户排行榜",
                color = appTextPrimary,
                fontWeight = FontWeight.ExtraBold
            )
            // The error check runs first, so a set error message hides the empty notice even when
            // the list is empty.
            if (uiState.creditRankErrorMessage != null) {
                Text(uiState.creditRankErrorMessage, color = appAccentWarning, fontSize = 12.sp)
            } else if (uiState.creditRankEntries.isEmpty()) {
                Text("当前没有排行榜数据", color = appTextSecondary, fontSize = 12.sp)
            }
            // Rows are drawn whenever entries exist, even below an error message. They appear in
            // the list's existing order, since nothing is sorted here.
            uiState.creditRankEntries.forEach { item ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(item.rank.toString(), color = appTextPrimary, fontWeight = FontWeight.ExtraBold)
                    // Only the row whose userId equals the current guest id gets the suffix, so
                    // display name A becomes "A（我）".
                    val displayName = if (uiState.currentGuestUserId == item.userId) "${item.displayName}（我）" else item.displayName
                    // A click reports the entry's userId. A blank userId disables the click, so
                    // onOwnerSelected is never called with a blank id.
                    Text(
                        text = displayName,
                        color = appTextPrimary,
                        modifier = Modifier
                            .clickable(
                                enabled = item.userId.isNotBlank(),
                                onClick = { onOwnerSelected(item.userId) }
                            )
                    )
                    // The weighted spacer takes the free width and pushes the balance to the row's
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    Text(item.balance.toString(), color = appAccentGreen, fontWeight = FontWeight.Bold)
                }
            }
            // Refresh always passes null. The caller decides what a null argument selects.
            Button(
                onClick = { onRefreshCreditRank(null) },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight)
            ) {
                Text("刷新", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
