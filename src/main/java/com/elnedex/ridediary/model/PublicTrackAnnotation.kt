/*
 * A note pinned to coordinates; note and recordedAt are nullable, and hasMedia defaults to false.
 */
package com.elnedex.ridediary.model

data class PublicTrackAnnotation(
    val id: String,
    val note: String?,
    val latitude: Double,
    val longitude: Double,
    val recordedAt: String?,
    val createdAt: String,
    val hasMedia: Boolean = false,
)
