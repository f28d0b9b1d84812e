/*
 * Turns follow state and route metrics into the follow panel's status text, its colour, and a
 * short follow-state label, each as a plain choice over the given values.
 */
package com.elnedex.ridediary.ui.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appTextSecondary

// 跟随面板的状态文案：权限 → 定位 → 暂停 → 偏离 / 在路线上（进度与剩余距离）
fun routeFollowStatusText(
    metrics: RouteFollowMetrics?,
    hasLocationPermission: Boolean,
    hasStartedFollow: Boolean,
    isTracking: Boolean,
    deviationThresholdMeters: Double,
): String = when {
    // Branches are tried top to bottom, so missing permission hides every other state. In the
    // on-route text the progress is truncated, so 0.456 shows as 45%.
    !hasLocationPermission -> "需要定位权限"
    metrics == null -> "正在定位…"
    // The pause check comes after the metrics check, so a paused follow with no fix still shows
    // the locating text.
    hasStartedFollow && !isTracking -> "跟随已暂停"
    // Strictly beyond the threshold is off route, as in calculateRouteFollowMetrics.
    metrics.deviationMeters > deviationThresholdMeters -> "已偏离路线 ${formatDistance(metrics.deviationMeters)}"
    else -> "在路线上 · 已完成${(metrics.progressFraction * 100).toInt()}% · 剩余${formatDistance(metrics.remainingDistanceMeters)}"
}

/**
 * The colour looks only at the metrics: red beyond the threshold, green up to and including it,
 * and grey while there is no fix, whatever the permission or pause state.
 */
@Composable
fun routeFollowStatusColor(metrics: RouteFollowMetrics?, deviationThresholdMeters: Double): Color = when {
    metrics == null -> appTextSecondary
    metrics.deviationMeters > deviationThresholdMeters -> appAccentRed
    else -> appAccentGreen
}

/**
 * The not-started case comes first, so isTracking is only read once a follow has started.
 */
fun followStateText(hasStartedFollow: Boolean, isTracking: Boolean): String = when {
    !hasStartedFollow -> "未开始跟随"
    isTracking -> "跟随中"
    else -> "已暂停"
}
