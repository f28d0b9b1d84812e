package com.elnedex.ridediary.data

/**
 * A text label placed on the route map (an annotation number with its note).
 */
data class SegmentLabelPayload(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val detailText: String?,
    val colorHex: String
)
