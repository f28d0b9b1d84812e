package com.elnedex.ridediary.model

/**
 * Details of one POI beyond its map entry. Each field may be missing.
 */
data class PoiDetail(
    val openingHours: String?,
    val contact: String?,
    val geminiSummary: String?,
)
