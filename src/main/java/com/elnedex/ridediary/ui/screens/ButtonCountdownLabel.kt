/*
 * Labels a button from a countdown in seconds: a cd of 3 reads "3s", and zero or negative shows
 * the code-request text instead.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ButtonCountdownLabel(private val cd: Int) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (cd > 0) "${cd}s" else "获取验证码", fontSize = 13.sp)
    }
}
