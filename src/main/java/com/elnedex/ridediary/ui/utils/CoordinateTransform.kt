/*
 * Converts coordinates between WGS-84, GCJ-02 and BD-09. The forward WGS-84 to GCJ-02 step adds
 * offsets from the two transform polynomials, and the reverse step inverts it numerically by
 * repeating the forward step. Both of these pass points outside a latitude/longitude box through
 * unchanged.
 */
package com.elnedex.ridediary.ui.utils

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun wgs84ToGcj02(latitude: Double, longitude: Double): Coordinate {
    if (isOutsideChina(latitude, longitude)) return Coordinate(latitude, longitude)
    // Both offsets come from the point's distance to longitude 105 and latitude 35, then are
    // scaled to degrees by the latitude-dependent factors below.
    var dLat = transformLatitude(longitude - 105.0, latitude - 35.0)
    var dLon = transformLongitude(longitude - 105.0, latitude - 35.0)
    val radLat = latitude / 180.0 * PI
    var magic = sin(radLat)
    magic = 1 - 0.00669342162296594323 * magic * magic
    val sqrtMagic = sqrt(magic)
    dLat = (dLat * 180.0) / ((6378245.0 * (1 - 0.00669342162296594323)) /
        (magic * sqrtMagic) * PI)
    dLon = (dLon * 180.0) / (6378245.0 / sqrtMagic * cos(radLat) * PI)
    return Coordinate(latitude + dLat, longitude + dLon)
}

fun gcj02ToWgs84(latitude: Double, longitude: Double): Coordinate {
    if (isOutsideChina(latitude, longitude)) return Coordinate(latitude, longitude)
    var wgsLat = latitude
    var wgsLon = longitude
    // Fixed-point iteration: each round maps the guess forward and shifts it by the remaining gap
    // to the input. Five rounds is a fixed count with no convergence check.
    repeat(5) {
        val estimate = wgs84ToGcj02(wgsLat, wgsLon)
        wgsLat += latitude - estimate.latitude
        wgsLon += longitude - estimate.longitude
    }
    return Coordinate(wgsLat, wgsLon)
}

fun gcj02ToBd09(latitude: Double, longitude: Double): Coordinate {
    // There is no outside-box check here, so every input is shifted. The point is taken in polar
    // form with a slightly perturbed radius and angle, then offset by 0.006 in latitude and 0.0065
    // in longitude.
    val z = sqrt(longitude * longitude + latitude * latitude) + 0.00002 * sin(latitude * PI * 3000.0 / 180.0)
    val theta = atan2(latitude, longitude) + 0.000003 * cos(longitude * PI * 3000.0 / 180.0)
    return Coordinate(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
}

fun transformLatitude(x: Double, y: Double): Double {
    var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
    ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
    ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
    ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
    return ret
}

fun transformLongitude(x: Double, y: Double): Double {
    var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
    ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
    ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
    ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
    return ret
}

/**
 * The comparisons are strict, so a point exactly on the edge, such as longitude 73.66, counts as
 * inside.
 */
fun isOutsideChina(latitude: Double, longitude: Double): Boolean =
    longitude < 73.66 || longitude > 135.05 || latitude < 3.86 || latitude > 53.55

data class Coordinate(val latitude: Double, val longitude: Double)
