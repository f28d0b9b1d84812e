package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.ui.utils.ImportResult

/**
 * startedAt is a String, and the full ImportResult rides alongside.
 */
internal data class ImportPreviewData(
    val title: String,
    val pointCount: Int,
    val annotationCount: Int,
    val distanceMeters: Double,
    val startedAt: String,
    val result: ImportResult
)
