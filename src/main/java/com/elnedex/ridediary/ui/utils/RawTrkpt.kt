package com.elnedex.ridediary.ui.utils

/**
 * GPX 原始轨迹点。
 */
private data class RawTrkpt(
    val lat: Double, val lon: Double, val ele: Double?,
    val time: String?, val speed: Double?,
    val startsNewSegment: Boolean
)
