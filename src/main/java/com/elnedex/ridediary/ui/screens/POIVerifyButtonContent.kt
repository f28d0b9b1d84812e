/*
 * Draws the label inside the POI verification submit button, chosen by the submitting flag fixed
 * at construction. While submitting it shows a small white spinner, an 8dp gap and a bold
 * in-progress label. Otherwise it shows only the bold submit label, at the same 16sp size.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class POIVerifyButtonContent(
    private val submitting: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val submitting = submitting
        if (submitting) {
            // The fixed 20dp size and 2dp stroke keep the spinner near the height of the 16sp
            // label, and white keeps it visible on the button's cyan container.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("提交中...", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(
                "提交验证", fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
