/*
 * Sends a ride target to an external map app, to the system geo handler, or to the clipboard.
 * openNavigationToPoint wraps the raw coordinates in a Coordinate, gets an app-specific intent
 * from buildNavigationIntent and reports success as a Boolean. openSystemNavigationToPoint does
 * the same with an unconverted geo URI.
 */
package com.elnedex.ridediary.ui.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.net.toUri

fun openNavigationToPoint(
    context: Context,
    latitude: Double,
    longitude: Double,
    label: String,
    app: NavigationApp
): Boolean {
    val intent = buildNavigationIntent(Coordinate(latitude, longitude), label, app)
    // Any exception from startActivity, such as when the target app is missing, becomes false, so
    // callers can fall back to another option.
    return runCatching {
        context.startActivity(intent)
        true
    }.getOrDefault(false)
}

fun buildNavigationIntent(location: Coordinate, label: String, app: NavigationApp): Intent {
    // The label is encoded once so that spaces or '&' in it cannot split the query parameters of
    // any of the three URIs.
    val encodedName = Uri.encode(label)
    // 输入为 WGS84；高德、腾讯使用 GCJ-02，百度使用 BD-09，因此导航前单独转换。
    val gcj02 = wgs84ToGcj02(location.latitude, location.longitude)
    // BD-09 is derived from the GCJ-02 result, not from the raw input, so this order must stay.
    val bd09 = gcj02ToBd09(gcj02.latitude, gcj02.longitude)

    return when (app) {
        NavigationApp.AMap -> Intent(
            Intent.ACTION_VIEW,
            "androidamap://viewMap?sourceApplication=RideDiary&poiname=$encodedName&lat=${gcj02.latitude}&lon=${gcj02.longitude}&dev=0".toUri()
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The package pins the intent to that one app; if it is not installed, the launch
            // fails and the caller gets false.
            setPackage("com.autonavi.minimap")
        }

        NavigationApp.Baidu -> Intent(
            Intent.ACTION_VIEW,
            "baidumap://map/marker?location=${bd09.latitude},${bd09.longitude}&title=$encodedName&content=$encodedName&src=RideDiary".toUri()
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage("com.baidu.BaiduMap")
        }

        NavigationApp.Tencent -> Intent(
            Intent.ACTION_VIEW,
            "qqmap://map/routeplan?type=drive&to=$encodedName&tocoord=${gcj02.latitude},${gcj02.longitude}&policy=0".toUri()
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage("com.tencent.map")
        }
    }
}

fun openSystemNavigationToPoint(context: Context, target: NavigationTarget): Boolean {
    val encodedName = Uri.encode(target.label)
    // The coordinates go in unconverted, and they are repeated in q with the label in parentheses
    // as the marker name.
    val intent = Intent(
        Intent.ACTION_VIEW,
        "geo:${target.latitude},${target.longitude}?q=${target.latitude},${target.longitude}($encodedName)".toUri()
    ).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching {
        context.startActivity(intent)
        true
    }.getOrDefault(false)
}

fun copyNavigationCoordinate(context: Context, target: NavigationTarget) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(
        ClipData.newPlainText(
            "路线目标坐标",
            "${target.label}: ${target.latitude}, ${target.longitude}"
        )
    )
    Toast.makeText(context, "坐标已复制", Toast.LENGTH_SHORT).show()
}

enum class NavigationApp { AMap, Baidu, Tencent }

data class NavigationTarget(val latitude: Double, val longitude: Double, val label: String)
