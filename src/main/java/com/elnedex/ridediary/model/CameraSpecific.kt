/*
 * Holds camera details, and each of its five fields is nullable.
 */
package com.elnedex.ridediary.model

data class CameraSpecific(
    val cameraType: String?,
    val restrictionType: String?,
    val roadLevel: String?,
    val roadName: String?,
    val direction: String?,
)
