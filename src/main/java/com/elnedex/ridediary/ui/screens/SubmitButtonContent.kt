/*
 * Draws the label inside a submit button's row. While submitting is true, a small spinner and a
 * "submitting" label appear; otherwise only the "submit annotation" label is shown.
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

@Composable
internal fun RowScope.SubmitButtonContent(
    submitting: Boolean
) {
    if (submitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // The 8dp gap separates the spinner from the text. Both labels use 16sp bold, so the text
        // style stays the same when the state flips.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "提交中...",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    } else {
        Text(
            text = "提交标注",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
