package com.elnedex.ridediary.ui.utils

/**
 * GPX 原始航点。
 */
private data class RawWpt(
    val lat: Double,
    val lon: Double,
    val name: String,
    val desc: String
)
