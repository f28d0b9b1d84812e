/*
 * Pairs a marker drawable with anchor fractions that centre it by default.
 */
package com.elnedex.ridediary.ui.map

import android.graphics.drawable.Drawable

data class PoiMarkerIcon(
    val drawable: Drawable,
    val anchorU: Float = 0.5f,
    val anchorV: Float = 0.5f,
)
