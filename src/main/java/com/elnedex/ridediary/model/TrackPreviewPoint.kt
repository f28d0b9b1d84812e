/*
 * A latitude and longitude pair, compared by value as a data class.
 */
package com.elnedex.ridediary.model

data class TrackPreviewPoint(
    val latitude: Double,
    val longitude: Double
)
