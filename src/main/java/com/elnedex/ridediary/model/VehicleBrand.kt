/*
 * Pairs a brand id with its slug and the name shown for it.
 */
package com.elnedex.ridediary.model

data class VehicleBrand(
    val id: String,
    val slug: String,
    val displayName: String
)
