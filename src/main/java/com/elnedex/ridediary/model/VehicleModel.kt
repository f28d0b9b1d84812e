/*
 * Describes a vehicle model with its brand, type, optional engine figures and a popularity flag,
 * true by default.
 */
package com.elnedex.ridediary.model

data class VehicleModel(
    val id: String,
    val brandId: String,
    val brandName: String,
    val displayName: String,
    val vehicleType: String,
    val displacementCc: Int? = null,
    val powerWatts: Int? = null,
    val isPopular: Boolean = true
)
