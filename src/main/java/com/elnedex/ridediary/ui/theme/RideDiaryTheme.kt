/*
 * Defines the app's light and dark palettes, its typography and the RideDiaryTheme wrapper that
 * picks one palette for each composition. RideDiaryTheme reads the saved theme mode from
 * AppThemePrefs and resolves it against the system dark setting. It then provides the chosen
 * AppColors through LocalAppColors and the matching Material color scheme through MaterialTheme.
 * The app* getters read LocalAppColors, so they return the palette of the nearest enclosing
 * RideDiaryTheme, or the light palette when there is none. A SideEffect also recolors the system
 * bars after each composition.
 */
package com.elnedex.ridediary.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * The light palette is both the default value of LocalAppColors and the source of
 * LightColorScheme, so an edit here changes the app* getters and the Material components alike.
 */
val LightAppColors =
    AppColors(
        background = Color(0xFFF6F0E6),
        surface = Color(0xFFFDFBF5),
        surfaceElevated = Color(0xFFFFFFFF),
        surfaceAlt = Color(0xFFF2ECDF),
        surfaceSoft = Color(0xFFEDE5D6),
        textPrimary = Color(0xFF2B2620),
        textSecondary = Color(0xFF6F675C),
        textTertiary = Color(0xFF9A9186),
        textInverse = Color(0xFFFFFFFF),
        accentCyan = Color(0xFFC2410C),
        accentGreen = Color(0xFF3F7D5B),
        accentBlue = Color(0xFF3B6EA5),
        accentWarning = Color(0xFFB45309),
        accentRed = Color(0xFFDC2626),
        statusOwn = Color(0xFFC2570A),
        statusPositive = Color(0xFF2F7D4F),
        border = Color(0xFFE0D5C3),
        borderSubtle = Color(0xFFEAE2D2),
    )

/**
 * The dark palette sets the same fields as LightAppColors, and DarkColorScheme is built from it.
 */
val DarkAppColors =
    AppColors(
        background = Color(0xFF0F0D0A),
        surface = Color(0xFF1A1510),
        surfaceElevated = Color(0xFF241E17),
        surfaceAlt = Color(0xFF1E1812),
        surfaceSoft = Color(0xFF14110E),
        textPrimary = Color(0xFFFBF8F3),
        textSecondary = Color(0xFFB8AFA3),
        textTertiary = Color(0xFF7A7268),
        textInverse = Color(0xFF00131A),
        accentCyan = Color(0xFFF97316),
        accentGreen = Color(0xFF22C55E),
        accentBlue = Color(0xFF60A5FA),
        accentWarning = Color(0xFFF59E0B),
        accentRed = Color(0xFFEF4444),
        statusOwn = Color(0xFFFB923C),
        statusPositive = Color(0xFF7FC39A),
        border = Color(0xFF2A221A),
        borderSubtle = Color(0xFF3A3228),
    )

/**
 * compositionLocalOf tracks reads, so when RideDiaryTheme provides the other palette, only the
 * composables that read it recompose; the default applies to any composition outside the provider.
 */
val LocalAppColors = compositionLocalOf { LightAppColors }

// AppColors 颜色 token accessor
val appBackground: Color @Composable get() = LocalAppColors.current.background
val appSurface: Color @Composable get() = LocalAppColors.current.surface
val appSurfaceElevated: Color @Composable get() = LocalAppColors.current.surfaceElevated
val appSurfaceAlt: Color @Composable get() = LocalAppColors.current.surfaceAlt
val appSurfaceSoft: Color @Composable get() = LocalAppColors.current.surfaceSoft
val appTextPrimary: Color @Composable get() = LocalAppColors.current.textPrimary
val appTextSecondary: Color @Composable get() = LocalAppColors.current.textSecondary
val appTextTertiary: Color @Composable get() = LocalAppColors.current.textTertiary
val appTextInverse: Color @Composable get() = LocalAppColors.current.textInverse

val appAccentCyan: Color @Composable get() = LocalAppColors.current.accentCyan
val appAccentGreen: Color @Composable get() = LocalAppColors.current.accentGreen
val appAccentBlue: Color @Composable get() = LocalAppColors.current.accentBlue
val appAccentWarning: Color @Composable get() = LocalAppColors.current.accentWarning
val appAccentRed: Color @Composable get() = LocalAppColors.current.accentRed
val appStatusOwn: Color @Composable get() = LocalAppColors.current.statusOwn
val appStatusPositive: Color @Composable get() = LocalAppColors.current.statusPositive
val appBorder: Color @Composable get() = LocalAppColors.current.border
val appBorderSubtle: Color @Composable get() = LocalAppColors.current.borderSubtle

/**
 * 性别对应的固定颜色（不进 AppColors，不随明暗主题切换）。
 */
fun genderAvatarColor(gender: String): Color = when (gender) {
    "男骑" -> Color(0xFF2563EB)
    "女骑" -> Color(0xFFDB2777)
    else -> Color(0xFF6B7280)
}

/**
 * Only these nine text styles are overridden; every Typography role not passed here keeps its
 * Material 3 default.
 */
private val AppTypography =
    Typography(
        titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 26.sp),
        titleMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 22.sp),
        titleSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 17.sp),
        bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 19.sp),
        bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 17.sp),
        bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 15.sp),
        labelLarge = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 17.sp),
        labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 15.sp),
        labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 13.sp),
    )

/**
 * Palette entries are mapped onto Material roles so that Material components match the app*
 * getters; roles not set here keep the lightColorScheme defaults.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = LightAppColors.accentCyan,
        onPrimary = Color.White,
        secondary = LightAppColors.accentGreen,
        onSecondary = Color(0xFF03160A),
        background = LightAppColors.background,
        onBackground = LightAppColors.textPrimary,
        surface = LightAppColors.surface,
        onSurface = LightAppColors.textPrimary,
        surfaceVariant = LightAppColors.surfaceAlt,
        onSurfaceVariant = LightAppColors.textSecondary,
        outline = LightAppColors.borderSubtle,
    )

/**
 * Unlike the light scheme, onPrimary here is the palette's textPrimary rather than Color.White,
 * while onSecondary uses the same literal in both schemes.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = DarkAppColors.accentCyan,
        onPrimary = DarkAppColors.textPrimary,
        secondary = DarkAppColors.accentGreen,
        onSecondary = Color(0xFF03160A),
        background = DarkAppColors.background,
        onBackground = DarkAppColors.textPrimary,
        surface = DarkAppColors.surface,
        onSurface = DarkAppColors.textPrimary,
        surfaceVariant = DarkAppColors.surfaceAlt,
        onSurfaceVariant = DarkAppColors.textSecondary,
        outline = DarkAppColors.borderSubtle,
    )

@Composable
fun RideDiaryTheme(content: @Composable () -> Unit) {
    // 主题偏好决定明暗：跟随系统 / 固定浅色 / 固定深色。
    val context = LocalContext.current
    // load runs before mode is read, and it is called again on each recomposition of
    // RideDiaryTheme.
    AppThemePrefs.load(context)
    val systemDark = isSystemInDarkTheme()
    // For example, with FOLLOW_SYSTEM and the device in dark mode, systemDark is true, so isDark
    // is true; LIGHT and DARK ignore systemDark.
    val isDark = when (AppThemePrefs.mode.value) {
        AppThemeMode.FOLLOW_SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }

    // The palette and the scheme are both chosen from the one isDark value, so the custom colors
    // and the Material colors never come from different modes.
    val appColors = if (isDark) DarkAppColors else LightAppColors
    val colorScheme = if (isDark) DarkColorScheme else LightColorScheme

    // 每次重组都重新应用：状态栏/导航栏使用当前主题的背景色，并按明暗设置图标前景。
    val view = LocalView.current
    // isInEditMode is true in the layout preview, which has no real window, so the bars are not
    // styled there.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not itself an Activity, for example a wrapped context, the
            // cast yields null and the bars are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // 与 background 颜色一致。
            val barColor = if (isDark) 0xFF0F0D0A.toInt() else 0xFFF6F0E6.toInt()
            // These literals repeat the background values of DarkAppColors and LightAppColors, so
            // a change to either background must also be made here.
            window.statusBarColor = barColor
            window.navigationBarColor = barColor
            // 深色背景用白图标，浅色背景用黑图标。
            WindowCompat.getInsetsController(window, view).apply {
                // Both flags are set from the same isDark value, so the status bar icons and the
                // navigation bar icons always switch together.
                isAppearanceLightStatusBars = !isDark
                isAppearanceLightNavigationBars = !isDark
            }
        }
    }

    // The provider wraps MaterialTheme, so content sees the palette through the app* getters and
    // the matching scheme through MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = AppTypography,
            content = content,
        )
    }
}
