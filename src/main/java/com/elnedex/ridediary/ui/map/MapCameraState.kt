package com.elnedex.ridediary.ui.map

/**
 * Camera values kept for the life of the process, so a map that is left and reopened starts where
 * it was. The follow map keeps its camera only for the same route, recognised by the fingerprint
 * of its first and last point and point count.
 */
internal var savedRecordZoom: Double? = null

internal var savedFollowUserAdjusted: Boolean = false
internal var savedFollowZoom: Double = 0.0
internal var savedFollowLat: Double = 0.0
internal var savedFollowLng: Double = 0.0
internal var savedFollowFpFirstLat: Double = 0.0
internal var savedFollowFpFirstLng: Double = 0.0
internal var savedFollowFpLastLat: Double = 0.0
internal var savedFollowFpLastLng: Double = 0.0
internal var savedFollowFpCount: Int = 0
