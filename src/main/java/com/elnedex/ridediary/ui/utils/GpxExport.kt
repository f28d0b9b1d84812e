/*
 * Builds GPX text and a matching file name by plain string concatenation. buildExportFilename
 * turns a route title into a file name. buildGpxXml writes the metadata, one wpt per annotation,
 * and one trk whose trkseg elements split where points start a new segment. Every text value goes
 * through escape, while coordinates and numbers are written with Kotlin's default Double
 * formatting.
 */
package com.elnedex.ridediary.ui.utils

import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint

/**
 * 路线导出为 GPX 1.1：标注写成 wpt，轨迹点写成一个 trk，startsNewSegment 处另起 trkseg。
 * 输出可被 [GpxImport.parse] 读回。
 */
object GpxExport {

    /**
     * Runs of forbidden characters or whitespace collapse to one underscore, edge underscores are
     * trimmed, and the result is cut to 80 characters. For example, "西湖 / 夜骑" becomes "西湖_夜骑.gpx",
     * while a title made only of such characters ends up as "路线记录.gpx".
     */
    fun buildExportFilename(title: String): String {
        // Characters that file systems refuse are replaced, so the picker gets a usable name.
        val safe = title.replace(Regex("""[\\/:*?"<>|\s]+"""), "_").trim('_').take(80)
        return "${safe.ifBlank { "路线记录" }}.gpx"
    }

    fun buildGpxXml(
        points: List<TrackPoint>,
        annotations: List<LocalTrackAnnotation>,
        title: String,
        routeDetail: String,
    ): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"RideDiary\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("  <metadata>\n    <name>${escape(title)}</name>\n")
        if (routeDetail.isNotBlank()) append("    <desc>${escape(routeDetail)}</desc>\n")
        append("  </metadata>\n")
        // Waypoints are written before the track because the GPX 1.1 schema orders wpt elements
        // ahead of trk.
        annotations.forEach { annotation ->
            append("  <wpt lat=\"${annotation.latitude}\" lon=\"${annotation.longitude}\">")
            append("<time>${escape(annotation.createdAt)}</time><name>${escape(annotation.body)}</name></wpt>\n")
        }
        append("  <trk>\n    <name>${escape(title)}</name>\n    <trkseg>\n")
        // The first segment is opened before the loop, so a new-segment flag on the first point is
        // ignored. With the flag on index 3 of five points, points 0–2 and 3–4 go into two
        // trksegs. An empty point list still yields one empty trkseg.
        points.forEachIndexed { index, point ->
            if (index > 0 && point.startsNewSegment) append("    </trkseg>\n    <trkseg>\n")
            append("      <trkpt lat=\"${point.latitude}\" lon=\"${point.longitude}\">")
            point.altitude?.let { append("<ele>$it</ele>") }
            append("<time>${escape(point.timestamp)}</time>")
            point.speed?.let { append("<extensions><speed>$it</speed></extensions>") }
            append("</trkpt>\n")
        }
        append("    </trkseg>\n  </trk>\n</gpx>\n")
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped a second
     * time.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
}
