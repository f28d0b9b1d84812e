/*
 * Shows the terms of service entry as a tappable card in a lazy list. It is laid out the same way
 * as the privacy card. A tap stores a fixed, non-null terms page address in webViewUrl, state that
 * belongs to the caller. Nothing here clears it back to null, so repeated taps write the same
 * address each time.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.MineScreenTerms(
    webViewUrl: MutableState<String?>,
) {
    // Clickable covers the full card, so taps on the title, the description or the padding all
    // count. The card uses appSurface for its container and 12 dp corner rounding.
    Card(
        modifier = Modifier.clickable {
            webViewUrl.value = "https://www.app-site.example/motuo/terms.html"
        },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        content = {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The column is the row's single child, and weight(1f) makes it take all remaining
                // width after 20 dp of padding on each side.
                Column(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("服务条款", fontWeight = FontWeight.SemiBold)
                    // The description uses the secondary text color and fills the column width, so
                    // longer text wraps across the card.
                    Text("查看实际服务原则与功能变更说明。", color = appTextSecondary, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}
