package com.elnedex.ridediary.ui.map.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.util.Log
import com.elnedex.ridediary.map.TiandituImgTileSource
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.map.MapLayerPrefs
import com.elnedex.ridediary.ui.map.RouteThumbnailCache
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

object AnimationVisualTest {

    private const val TAG = "AnimationVisualTest"

    /**
     * Generate a single test image showing the telemetry overlay,
     * rendered on the shared thumbnail MapView.
     */
    suspend fun generateTestImage(
        context: Context,
        points: List<TrackPoint>
    ): Result<File> = withContext(Dispatchers.Main) {
        // Both the bounding box and the 60% index below need at least two points.
        if (points.size < 2) {
            return@withContext Result.failure(IllegalStateException("Need at least 2 points"))
        }

        // The MapView is shared, so its tile source and overlays are swapped here and put back
        // afterwards.
        val thumbMapView = RouteThumbnailCache.getMapView()
            ?: return@withContext Result.failure(IllegalStateException("MapView not ready"))

        try {
            // Save original state
            val originalTileSource = thumbMapView.tileProvider.tileSource
            // toList() copies the overlays, so the copy survives the clear() below and can be
            // re-added later.
            val originalOverlays = thumbMapView.overlays.toList()
            fun restore() {
                thumbMapView.setTileSource(originalTileSource)
                thumbMapView.overlays.clear()
                thumbMapView.overlays.addAll(originalOverlays)
                thumbMapView.invalidate()
            }
            // Switch to Tianditu imagery tiles
            thumbMapView.overlays.clear()
            thumbMapView.setTileSource(TiandituImgTileSource(MapLayerPrefs.tiandituKey(context)))

            // Compute bbox and zoom with padding, then wait for tiles to load
            val geoPoints = points.map { GeoPoint(it.latitude, it.longitude) }
            val bbox = BoundingBox.fromGeoPoints(geoPoints)
            thumbMapView.controller.setCenter(bbox.centerWithDateLine)
            thumbMapView.zoomToBoundingBox(bbox, false, 40)
            thumbMapView.invalidate()
            // delay suspends rather than blocks, so the main thread keeps loading and drawing
            // tiles during the wait.
            delay(3000)

            // Size is read after zooming; it stays 0 if the view was never laid out.
            val width = thumbMapView.width
            val height = thumbMapView.height
            if (width <= 0 || height <= 0) {
                restore()
                return@withContext Result.failure(IllegalStateException("MapView size 0"))
            }

            // Capture: draw map + overlays to bitmap
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Draw the osmdroid map
            thumbMapView.draw(canvas)

            // Fully transparent fill, leaves the map unchanged
            canvas.drawColor(Color.argb(0, 0, 0, 0))

            // Draw route traveled up to 60% of the points
            val projection = thumbMapView.projection
            // Example: 10 points gives index 6. The cap keeps points[traveledIdx] in range.
            val traveledIdx = (points.size * 0.6).toInt().coerceAtMost(points.size - 1)
            AnimationRouteOverlay.drawRoute(
                canvas, points, projection, traveledIdx,
                scaleX = 1.0f,  // The image is the map view's own size
                scaleY = 1.0f
            )

            // Draw markers (60% animation progress)
            AnimationRouteOverlay.drawMarkers(
                canvas, points, projection,
                progress = 0.6f,
                scaleX = 1.0f,
                scaleY = 1.0f
            )

            // Draw HUD at 60% through
            val midPoint = points[traveledIdx]
            AnimationHUDOverlay.drawHUD(
                canvas,
                altitude = midPoint.altitude ?: 0.0,
                distanceKm = 0.0,
                elapsedSec = 0.0,
                routeTitle = "",
                routeDate = "",
                isEnding = false
            )

            // Restore original state. The map is restored before the file is written, so a failed
            // write still leaves the shared view as it was.
            restore()

            // Save to Pictures
            val outDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "RideDiary")
            outDir.mkdirs()
            // A millisecond timestamp keeps repeated runs from overwriting each other.
            val outFile = File(outDir, "animation_test_${System.currentTimeMillis()}.png")
            FileOutputStream(outFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            // Recycle only after compress has finished with the pixels.
            bitmap.recycle()

            Log.i(TAG, "Saved to ${outFile.absolutePath}")
            Result.success(outFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed", e)
            Result.failure(e)
        }
    }
}
