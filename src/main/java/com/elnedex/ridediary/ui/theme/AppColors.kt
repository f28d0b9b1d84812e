/*
 * Holds one palette of Compose colors for backgrounds, surfaces, text, accents, status and
 * borders, so a theme supplies them all together as one value.
 */
package com.elnedex.ridediary.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val surfaceAlt: Color,
    val surfaceSoft: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textInverse: Color,
    val accentCyan: Color,
    val accentGreen: Color,
    val accentBlue: Color,
    val accentWarning: Color,
    val accentRed: Color,
    val statusOwn: Color,
    val statusPositive: Color,
    val border: Color,
    val borderSubtle: Color,
)
