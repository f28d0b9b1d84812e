package com.elnedex.ridediary.ui.utils

// 当前位置相对路线的偏离距离、进度（0..1）和剩余距离
data class RouteFollowMetrics(
    val deviationMeters: Double,
    val progressFraction: Double,
    val remainingDistanceMeters: Double,
)
