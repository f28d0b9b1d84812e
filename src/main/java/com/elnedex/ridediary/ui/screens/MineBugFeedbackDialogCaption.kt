/*
 * Shows a small secondary-colored hint, in Chinese, saying at least five characters must be
 * entered before submitting; it is only a label and checks no input itself.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun LazyItemScope.MineBugFeedbackDialogCaption() {
    // The LazyItemScope receiver means this can only be called from inside a lazy list item block.
    Text(
        text = "最少输入5个字以上才能提交哦",
        modifier = Modifier.padding(start = 4.dp, bottom = 0.dp),
        color = appTextSecondary,
        fontSize = 12.sp
    )
}
