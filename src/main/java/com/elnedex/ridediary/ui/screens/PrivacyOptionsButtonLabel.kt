/*
 * Label for the button that shows or hides the privacy options. Reading showsPrivacyOptions.value
 * during composition makes the text recompose whenever that state changes.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PrivacyOptionsButtonLabel(
    showsPrivacyOptions: MutableState<Boolean>,
) {
    Text(
        text = if (showsPrivacyOptions.value) {
            "收起隐私设置"
        } else {
            "设置隐藏距离（可选）"
        },
        fontSize = 13.sp,
    )
}
