package com.elnedex.ridediary

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.elnedex.ridediary.ui.theme.appTextSecondary

/** App-level colours, taken from the theme. */
internal object UiColors {
    val TextSecondary: Color @Composable get() = appTextSecondary
}
