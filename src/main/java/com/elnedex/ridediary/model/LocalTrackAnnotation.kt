package com.elnedex.ridediary.model

/**
 * Track 上某一点的标注。
 */
data class LocalTrackAnnotation(
    val id: String,
    val trackId: String,
    val body: String,
    val latitude: Double,
    val longitude: Double,
    val createdAt: String
)
