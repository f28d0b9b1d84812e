/*
 * Row-scoped composable content that shows one fixed Chinese text in white at 15 sp.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val NonCameraPOIMisplacedLabel: @Composable RowScope.() -> Unit = {
    Text(
        "标注有误",
        fontSize = 15.sp,
        color = androidx.compose.ui.graphics.Color.White
    )
}
