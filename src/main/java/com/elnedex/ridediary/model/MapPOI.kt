/*
 * Holds one map point of interest as an immutable value, with coordinates, optional place text,
 * feedback counts and photos.
 */
package com.elnedex.ridediary.model

/**
 * Only the helpful, unhelpful and photo counts, the photo lists and the correction status have
 * defaults, so every other field, even a nullable one, must be passed.
 */
data class MapPOI(
    val id: String,
    val poiType: String,
    val latitude: Double,
    val longitude: Double,
    val city: String?,
    val district: String?,
    val title: String?,
    val description: String?,
    /** 摄像头特有字段 */
    val typeSpecific: CameraSpecific?,
    val verificationCount: Int,
    val helpfulCount: Int = 0,
    val unhelpfulCount: Int = 0,
    val lastVerifiedAt: String?,
    val source: String?,
    val photoCount: Int = 0,
    val photoUrls: List<String> = emptyList(),
    val photos: List<PoiPhoto> = emptyList(),
    val correctionStatus: CorrectionStatus? = null
)
