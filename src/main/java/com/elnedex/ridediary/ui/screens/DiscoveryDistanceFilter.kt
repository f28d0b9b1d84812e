/*
 * Discovery distance choices pairing a display title with a radius in meters, null for UNLIMITED.
 */
package com.elnedex.ridediary.ui.screens

enum class DiscoveryDistanceFilter(val title: String, val maxDistanceMeters: Double?) {
    WITHIN_10KM("10KM", 10_000.0),
    WITHIN_50KM("50KM", 50_000.0),
    WITHIN_100KM("100KM", 100_000.0),
    UNLIMITED("不限", null)
}
