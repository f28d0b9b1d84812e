/*
 * Holds location update intervals and distances, limits on accuracy, cached age and jump size for
 * followed fixes, and the built-in route tag groups.
 */
package com.elnedex.ridediary.ui.utils

// 路线跟随定位的更新间隔与距离
const val ROUTE_FOLLOW_LOCATION_INTERVAL_MS = 3_000L
const val ROUTE_FOLLOW_LOCATION_DISTANCE_METERS = 0f

// 被动定位的更新间隔与距离
const val PASSIVE_LOCATION_INTERVAL_MS = 5_000L // 5秒
const val PASSIVE_LOCATION_DISTANCE_METERS = 12f // 12米
const val FOLLOW_LOCATION_MAX_HORIZONTAL_ACCURACY_METERS = 100f
const val FOLLOW_LOCATION_MAX_CACHED_AGE_MS = 60_000L
const val FOLLOW_LOCATION_MAX_JUMP_DISTANCE_METERS = 120.0
const val FOLLOW_LOCATION_MAX_JUMP_INTERVAL_MS = 20_000L

/**
 * Three fixed groups, each a title with its tag strings, kept in the order listed.
 */
val rideBuiltInTrackTagGroups = listOf(
    TagGroup(
        title = "路线类型",
        tags = listOf("跑山路", "环湖路", "小野路", "高速路", "主干道", "乡间路"),
    ),
    TagGroup(
        title = "路况特点",
        tags = listOf("风景好", "弯道多", "非铺装"),
    ),
    TagGroup(
        title = "行程时长",
        tags = listOf("半日游", "一日游", "多日游"),
    ),
)
