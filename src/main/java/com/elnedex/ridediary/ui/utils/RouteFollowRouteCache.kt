package com.elnedex.ridediary.ui.utils

import com.elnedex.ridediary.model.TrackPoint

// 原始轨迹点 + 预计算的累计距离
data class RouteFollowRouteCache(
    val points: List<TrackPoint>,
    val cumulativeDistances: List<Double>,
    val totalDistance: Double,
)
