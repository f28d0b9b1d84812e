/*
 * Writes a 60-point ride with one annotation to GPX and reads it back through GpxImport. It checks
 * that positions, the segment break, speed and the last timestamp survive the round trip, along
 * with text holding XML special characters and quotes.
 */
package com.elnedex.ridediary.ui.utils

import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpxExportTest {
    @Test
    fun exportedRideReadsBackWithSegmentsAndAnnotations() {
        val points = (0 until 60).map { i ->
            TrackPoint(
                id = "p$i",
                timestamp = "2024-05-01T08:00:${"%02d".format(i)}.000Z",
                latitude = 30.0 + i * 0.001,
                longitude = 120.0,
                altitude = 15.0,
                speed = 5.0,
                sequence = i,
                startsNewSegment = i == 30,
            )
        }
        val note = LocalTrackAnnotation("a1", "t1", "桥 & 弯道 <慢>", 30.02, 120.0, "2024-05-01T08:00:10.000Z")
        val xml = GpxExport.buildGpxXml(points, listOf(note), "周末\"山路\"", "西湖 → 龙井")

        // The title comes back as the exported name with a fixed prefix, while the filename only
        // sanitises: the slash and the colon with its space each become one underscore.
        val back = GpxImport.parse(xml, GpxExport.buildExportFilename("周末/山路: 1"))
        assertEquals("导入周末\"山路\"", back.title)
        assertEquals("西湖 → 龙井", back.subtitle)
        assertEquals(points.map { it.latitude }, back.points.map { it.latitude })
        // The break at index 30 survives, and the reader also marks the first point as a segment
        // start.
        assertEquals(listOf(0, 30), back.points.indices.filter { back.points[it].startsNewSegment })
        assertEquals(5.0, back.points[1].speed!!, 0.0)
        assertEquals("2024-05-01T08:00:59.000Z", back.updatedAt)
        assertEquals(listOf("桥 & 弯道 <慢>"), back.waypoints.map { it.name })
        assertEquals("周末_山路_1.gpx", GpxExport.buildExportFilename("周末/山路: 1"))
    }
}
