/*
 * Immutable record of one stored photo: its bucket, key, type and size.
 */
package com.elnedex.ridediary.model

data class ReportPhoto(
    val key: String,
    val bucket: String,
    val contentType: String,
    val originalName: String?,
    val sizeBytes: Int
)
