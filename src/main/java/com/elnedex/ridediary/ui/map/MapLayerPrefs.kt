/*
 * Keeps the satellite-layer choice in a Compose state backed by private SharedPreferences, and
 * reads the tile key from the same file.
 */
package com.elnedex.ridediary.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object MapLayerPrefs {
    private const val PREFS_NAME = "ride_diary_android"
    private const val KEY = "map_layer_satellite"
    private const val KEY_TIANDITU = "tianditu_key"
    /**
     * Process-wide flag: load reads the stored value only on its first call, and later calls keep
     * the in-memory state, which setSatellite keeps in step.
     */
    private var loaded = false
    val useSatellite: MutableState<Boolean> = mutableStateOf(false)

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        useSatellite.value = prefs.getBoolean(KEY, false)
    }

    fun setSatellite(context: Context, enabled: Boolean) {
        // The state is set before the write, so the UI recomposes at once while apply writes to
        // disk in the background.
        useSatellite.value = enabled
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY, enabled).apply()
    }

    /**
     * The Tianditu tile key from the settings; blank when none is set, and then no tiles are
     * downloaded.
     */
    fun tiandituKey(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TIANDITU, "") ?: ""
}
