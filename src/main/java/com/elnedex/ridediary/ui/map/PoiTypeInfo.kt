/*
 * Immutable value for one POI type: its lookup key, display label and color.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.ui.graphics.Color

data class PoiTypeInfo(val key: String, val label: String, val color: Color)
