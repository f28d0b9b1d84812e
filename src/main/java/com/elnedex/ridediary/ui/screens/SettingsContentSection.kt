/*
 * Holds one titled group of settings content as string pairs.
 */
package com.elnedex.ridediary.ui.screens

data class SettingsContentSection(
    val title: String,
    val items: List<Pair<String, String>>,
)
