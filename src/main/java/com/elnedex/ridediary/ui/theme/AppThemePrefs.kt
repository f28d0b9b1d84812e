/*
 * Holds the theme mode as Compose state and saves it in private shared preferences, so readers
 * recompose on change and the choice persists.
 */
package com.elnedex.ridediary.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

private const val PREFS_NAME = "ride_diary_android"
private const val KEY = "app_theme_mode"

object AppThemePrefs {
    val mode = mutableStateOf(AppThemeMode.FOLLOW_SYSTEM)
    private var loaded = false

    fun load(context: Context) {
        // Storage is read once per process; later calls leave the current value alone.
        if (loaded) return
        loaded = true
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY, null) ?: return
        // A stored name matching no mode falls back to FOLLOW_SYSTEM.
        mode.value = runCatching { AppThemeMode.valueOf(stored) }.getOrDefault(AppThemeMode.FOLLOW_SYSTEM)
    }

    fun setMode(context: Context, newMode: AppThemeMode) {
        if (mode.value == newMode) return
        mode.value = newMode
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY, newMode.name).apply()
    }
}
