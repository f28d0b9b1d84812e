/*
 * Describes a user's vehicle by model and brand, plus optional displacement, power, plate and
 * note.
 */
package com.elnedex.ridediary.model

data class UserVehicleProfile(
    val modelId: String,
    val brandId: String,
    val brandName: String,
    val modelName: String,
    val vehicleType: String,
    val displacementCc: Int? = null,
    val powerWatts: Int? = null,
    val plate: String? = null,
    val note: String? = null
)
