/*
 * Tests reading and parsing GPX input. Files are written to the cache directory and read by URI
 * through readFileContent, then passed to parse and buildLocalRideTrack. NoFileProvider is a
 * content provider that returns no file. The error test walks each GpxImportError case in turn:
 * unreadable source, oversized file, non-GPX XML, too few points and too many points.
 */
package com.elnedex.ridediary.ui.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpxImportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds GPX text with pointCount track points one second apart from 08:00:00Z, each 0.001°
     * further north, with extra inserted between the metadata and the track; for example, point 75
     * gets time 08:01:15Z.
     */
    private fun gpx(pointCount: Int, extra: String = "") = buildString {
        append("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
        append("<metadata><name>山路</name><desc>周末</desc></metadata>$extra<trk><trkseg>")
        repeat(pointCount) { i ->
            append("<trkpt lat=\"${30.0 + i * 0.001}\" lon=\"120.0\"><ele>12</ele>")
            append("<time>2024-05-01T08:${"%02d".format(i / 60)}:${"%02d".format(i % 60)}Z</time></trkpt>")
        }
        append("</trkseg></trk></gpx>")
    }

    private fun fileUri(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun importsTrackPointsAndWaypointsFromFile() {
        val waypoint = "<wpt lat=\"30.01\" lon=\"120.0\"><name>加油站</name><desc>92号</desc></wpt>"
        val content = GpxImport.readFileContent(fileUri("ride.gpx", gpx(60, waypoint).toByteArray()), context)
        val result = GpxImport.parse(content, "ride.gpx")
        assertEquals("导入山路", result.title)
        assertEquals("周末", result.subtitle)
        assertEquals(60, result.points.size)
        // Sixty points one second apart span 59 s from first to last.
        assertEquals(59.0, result.durationSeconds, 0.001)
        // 59 steps of 0.001° latitude, about 111.2 m each.
        assertEquals(59 * 111.19, result.totalDistanceMeters, 5.0)
        val track = GpxImport.buildLocalRideTrack(result)
        assertEquals(60, track.pointCount)
        // The waypoint becomes an annotation whose body joins its name and description with a
        // colon and a space.
        assertEquals(listOf("加油站: 92号"), track.annotations.map { it.body })
        assertEquals("2024-05-01T08:00:00.000Z", track.startedAt)
    }

    @Test
    fun gbkFileWithAuthorAndOffsetTimes() {
        // The author block checks that it does not displace the title, and the +08:00 offset moves
        // the first point from 08:00 local to 00:00 UTC.
        val xml = gpx(60).replace("</desc></metadata>", "</desc><author><name>老王</name></author></metadata>").replace("Z</time>", "+08:00</time>")
        // Encoding as GBK checks that readFileContent decodes Chinese text that is not UTF-8.
        val result = GpxImport.parse(GpxImport.readFileContent(fileUri("gbk.gpx", xml.toByteArray(charset("GBK"))), context), "gbk.gpx")
        assertEquals("导入山路", result.title)
        assertEquals("2024-05-01T00:00:00.000Z", GpxImport.buildLocalRideTrack(result).startedAt)
    }

    @Test
    fun badInputGivesEachImportError() {
        // A provider that hands back no file makes openInputStream return null.
        Robolectric.setupContentProvider(NoFileProvider::class.java, "gpx.nofile")
        assertThrows(GpxImportError.CannotReadFile::class.java) {
            GpxImport.readFileContent(Uri.parse("content://gpx.nofile/ride.gpx"), context)
        }
        assertThrows(GpxImportError.FileTooLarge::class.java) {
            // A zero-filled file of 5 MiB plus one byte must be refused on size alone.
            GpxImport.readFileContent(fileUri("big.gpx", ByteArray(5 * 1024 * 1024 + 1)), context)
        }
        assertThrows(GpxImportError.NotGpxFormat::class.java) { GpxImport.parse("<kml></kml>", "a.kml") }
        // 49 points is too few, while the 60 used above pass; the message names the count found.
        val few = assertThrows(GpxImportError.InsufficientPoints::class.java) { GpxImport.parse(gpx(49), "a.gpx") }
        assertTrue(few.message!!.contains("49"))
        // A file of 30 001 points must be refused as too many.
        assertThrows(GpxImportError.TooManyPoints::class.java) { GpxImport.parse(gpx(30_001), "a.gpx") }
    }
}

class NoFileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
