/*
 * Stores one string under a fixed key in private SharedPreferences and reads it back; load returns
 * null until save has run.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context

/**
 * 记忆上次使用的 POI 城市，存于 SharedPreferences。
 */
object PoiCityPrefs {

    private const val PREFS_NAME = "ride_diary_android"
    private const val KEY = "poi_last_city"

    fun load(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY, null)

    /**
     * apply() writes to disk in the background, but the in-memory value updates at once, so an
     * immediate load sees the new city.
     */
    fun save(context: Context, city: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, city)
            .apply()
    }
}
