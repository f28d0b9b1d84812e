/*
 * Labels the reset-code button from the countdown cd2: 5 reads "5s", and zero or negative shows
 * the reset-code request text.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ResendCountdownLabel(private val cd2: Int) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (cd2 > 0) "${cd2}s" else "获取重置验证码", fontSize = 13.sp)
    }
}
