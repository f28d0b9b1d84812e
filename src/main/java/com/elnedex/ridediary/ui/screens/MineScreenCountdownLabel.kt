/*
 * Shows cd3 as a seconds countdown while it is positive, for example 42 gives "42s"; zero or
 * negative shows the request prompt.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MineScreenCountdownLabel(
    cd3: Int,
) {
    Text(if (cd3 > 0) "${cd3}s" else "获取注销验证码")
}
