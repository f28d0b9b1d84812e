/*
 * Formats distances, durations, speed, altitude and ISO-8601 timestamps as display strings, and
 * derives a track's shown title from its stored title and times. The date helpers fall back to a
 * prefix of the raw text when parsing fails.
 */
package com.elnedex.ridediary.ui.utils

import com.elnedex.ridediary.model.LocalRideTrack
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Both branches round, so 1499 m gives "1 km", while 999.6 m stays in the metre branch and gives
 * "1000 m".
 */
fun formatDistanceKm(meters: Double): String =
    if (meters >= 1000) "${(meters / 1000).roundToInt()} km" else "${meters.roundToInt()} m"

/**
 * Kilometres keep one decimal, so 1234 m gives "1.2 km". Metres are truncated, so 999.9 m gives
 * "999 m".
 */
fun formatDistance(meters: Double): String =
    if (meters >= 1000) "${formatOneDecimal(meters / 1000)} km" else "${meters.toInt()} m"

fun formatDuration(seconds: Double): String {
    // Partial minutes are truncated and negatives clamp to zero. For example, 3725 s is 62 min,
    // which gives "1小时2分".
    val min = max((seconds / 60).toInt(), 0)
    val h = min / 60
    val m = min % 60
    return if (h > 0) "${h}小时${m}分" else "${m}分钟"
}

fun formatRecordingDuration(seconds: Double): String {
    val min = max((seconds / 60).toInt(), 0)
    val h = min / 60
    val m = min % 60
    // Under an hour it shows minutes only; otherwise it shows zero-padded hours and minutes, so
    // 3725 s gives "01:02".
    return if (h > 0) String.format("%02d:%02d", h, m) else "${m}分钟"
}

fun formatDurationHM(seconds: Double): String {
    val min = max((seconds / 60).toInt(), 0)
    val h = min / 60
    val m = min % 60
    return "${h}H${m}M"
}

fun formatDate(value: String): String =
    runCatching {
        val instant = Instant.parse(value)
            .atZone(ZoneId.systemDefault())
        DateTimeFormatter.ofPattern("MM-dd HH:mm").format(instant)
    }.getOrElse {
        // Unparseable input falls back to its first 16 characters, or to a placeholder when blank.
        value.take(16).ifBlank { "日期未知" }
    }

fun formatGuideDate(value: String): String =
    runCatching {
        val instant = Instant.parse(value)
            .atZone(ZoneId.systemDefault())
        DateTimeFormatter.ofPattern("yyyy-MM").format(instant)
    }.getOrElse {
        value.take(7).ifBlank { "日期未知" }
    }

fun localTrackMetricsText(track: LocalRideTrack): String {
    // Metres per second times 3.6 gives km/h, so 10000 m over 1800 s gives 20.0. A zero duration
    // yields 0 instead of dividing by zero.
    val avgSpeed = if (track.durationSeconds > 0.0) track.totalDistanceMeters / track.durationSeconds * 3.6 else 0.0
    return "${formatDistance(track.totalDistanceMeters)} · ${formatDuration(track.durationSeconds)} · 均速 ${formatOneDecimal(avgSpeed)} km/h"
}

fun buildLocalTrackDisplayTitle(track: LocalRideTrack): String {
    val rawTitle = track.title.trim()
    if (rawTitle.startsWith("合并")) {
        return normalizeMergedTrackTitle(rawTitle)
    }

    val defaultTitleRegex = Regex(
        """^(?:\d{1,2}\.\d{1,2}\s+\d{1,2}:\d{2}|\d{1,2}月\d{1,2}日\s*\d{1,2}:\d{2})(?:-(?:(?:\d{1,2}\.\d{1,2}\s+|\d{1,2}月\d{1,2}日\s*)?\d{1,2}:\d{2}))?路线记录$"""
    )
    // Only titles matching the generated pattern are rebuilt from the timestamps; any other title
    // is shown as stored.
    if (!defaultTitleRegex.matches(rawTitle) || rawTitle.startsWith("已下载：")) {
        return rawTitle.ifBlank { "路线记录" }
    }

    return runCatching {
        val startedAt = Instant.parse(track.startedAt).atZone(ZoneId.systemDefault())
        val endedAt = Instant.parse(track.endedAt ?: track.startedAt).atZone(ZoneId.systemDefault())
        val detailedFormatter = DateTimeFormatter.ofPattern("M.d HH:mm")
        // On the same local day the end keeps only its time, as in "3.5 08:00-10:30路线记录";
        // otherwise it carries its date too.
        val endLabel = if (startedAt.toLocalDate() == endedAt.toLocalDate()) {
            DateTimeFormatter.ofPattern("HH:mm").format(endedAt)
        } else {
            detailedFormatter.format(endedAt)
        }
        "${detailedFormatter.format(startedAt)}-${endLabel}路线记录"
    }.getOrElse { "路线记录" }
}

fun normalizeMergedTrackTitle(title: String): String {
    val rawTitle = title.trim().ifBlank { "合并--记录" }
    if (!rawTitle.startsWith("合并")) return rawTitle
    val normalized = rawTitle.removeSuffix("路线记录")
    // Only a trailing "路线记录" is replaced by "记录", so "合并A路线记录" becomes "合并A记录".
    return if (normalized == rawTitle) rawTitle else "${normalized}记录"
}

fun currentSpeedText(track: LocalRideTrack?): String {
    // 速度低于 3 km/h 时显示 0
    val speedMs = track?.points?.lastOrNull()?.speed
    if (speedMs != null) {
        // 5 m/s is 18 km/h and prints "18". A null track, empty points or a null speed also yield
        // "0".
        val kmh = speedMs * 3.6
        return if (kmh < 3.0) "0" else String.format("%.0f", kmh)
    }
    return "0"
}

fun currentAltitudeText(track: LocalRideTrack?): String =
    track?.points?.lastOrNull()?.altitude?.let { "${it.toInt()}m" } ?: "--"

fun formatOneDecimal(value: Double): String =
    String.format("%.1f", value)

fun formatDiaryTotalDistance(meters: Double): String {
    return if (meters >= 1000) "${(meters / 1000).roundToInt()} km" else "${meters.roundToInt()} m"
}

fun formatDiaryTotalHours(seconds: Double): String {
    // Shows whole hours only, truncated and never negative, so 7199 s gives "1 小时".
    return "${(seconds / 3600).toInt().coerceAtLeast(0)} 小时"
}
