package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.ui.utils.ImportResult

/**
 * Private to this file; startedAt is a String, and the full ImportResult rides alongside.
 */
private data class ImportPreviewData(
    val title: String,
    val pointCount: Int,
    val annotationCount: Int,
    val distanceMeters: Double,
    val startedAt: String,
    val result: ImportResult
)
