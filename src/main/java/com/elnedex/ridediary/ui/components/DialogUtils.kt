/*
 * Provides two helpers for full-screen dialogs. One returns a fixed bottom padding. The other is
 * an effect that recolors the dialog window's navigation bar by theme and restores the previous
 * color when it leaves.
 */
package com.elnedex.ridediary.ui.components

import android.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider

/**
 * 全屏 Dialog 统一底部留白：固定 16dp。
 */
@Composable
fun fullScreenDialogContentPadding(): PaddingValues {
    return PaddingValues(bottom = 16.dp)
}

/**
 * 全屏 Dialog 中统一应用导航栏背景色：
 * - 浅色模式：#F6F0E6
 * - 深色模式：#0F0D0A
 * 在 Dialog 显示期间覆盖 DialogWindowProvider 窗口的 navigationBarColor，
 * 离开组合或 isSystemInDarkTheme() 切换时自动恢复 / 重新应用。
 */
@Composable
fun ApplyDialogNavigationBarBackground() {
    val view = LocalView.current
    val isDark = isSystemInDarkTheme()
    // Keyed on view and isDark, so a theme switch disposes the old effect, restoring prev, and
    // then applies the new color.
    DisposableEffect(view, isDark) {
        // Works only when the view's parent is a DialogWindowProvider. Otherwise window is null
        // and nothing is changed.
        val window = (view.parent as? DialogWindowProvider)?.window
        val prev = window?.navigationBarColor
        if (window != null) {
            window.navigationBarColor = if (isDark) {
                Color.rgb(0x0F, 0x0D, 0x0A)
            } else {
                Color.rgb(0xF6, 0xF0, 0xE6)
            }
        }
        onDispose {
            // prev is null only when no window was found, so the restore step is skipped then.
            if (prev != null) window?.navigationBarColor = prev
        }
    }
}
