package com.elnedex.ridediary.ui.utils

import com.elnedex.ridediary.model.TrackPoint

// 轨迹分段 + 每段预计算的累计距离
data class SegmentedRouteFollowCache(
    val segments: List<List<TrackPoint>>,
    val segmentCumulativeDistances: List<List<Double>>,
    val totalDistance: Double,
)
