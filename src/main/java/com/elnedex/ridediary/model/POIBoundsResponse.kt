/*
 * Pairs MapPOI entries with a count held as its own field.
 */
package com.elnedex.ridediary.model

data class POIBoundsResponse(
    val pois: List<MapPOI>,
    val count: Int
)
