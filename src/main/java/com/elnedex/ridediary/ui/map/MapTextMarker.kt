/*
 * Text label pinned at a coordinate, with optional detail text and a hex color.
 */
package com.elnedex.ridediary.ui.map

data class MapTextMarker(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val detailText: String? = null,
    val colorHex: String = "#60A5FA"
)
