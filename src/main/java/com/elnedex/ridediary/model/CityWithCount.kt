/*
 * Pairs a city and its province with the number of tracks.
 */
package com.elnedex.ridediary.model

data class CityWithCount(
    val city: String,
    val province: String,
    val trackCount: Int,
)
