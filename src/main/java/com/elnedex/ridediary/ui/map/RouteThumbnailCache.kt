package com.elnedex.ridediary.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.util.LruCache
import com.elnedex.ridediary.model.TrackPoint
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

/**
 * Singleton route thumbnail cache with queued rendering and disk persistence.
 *
 * Uses a single shared MapView (via attachMapView) to render route thumbnails,
 * draws the result to a Bitmap, stores it in an LruCache (memory), then
 * delivers via callback. Thumbnails can also be persisted as WebP files on disk.
 */
object RouteThumbnailCache {

    /**
     * sizeOf returns 1, so the limit counts entries: at most 48 bitmaps are kept, whatever their
     * pixel size.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(48) {
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    private data class RenderRequest(
        val points: List<TrackPoint>,
        val cacheKey: String,
        val routeColorHex: String,
        val showEndpointMarkers: Boolean,
        val endpointMarkerRadius: Int,
        val routeBoundsPaddingPx: Int,
        val onReady: (Bitmap) -> Unit
    )

    /**
     * The queue and isRendering are unguarded and the delayed render callback runs on the main
     * thread, so all calls must come from the main thread.
     */
    private val renderQueue = ArrayDeque<RenderRequest>()
    private var isRendering = false

    /** The single shared MapView instance, set via attachMapView(). */
    @Volatile
    private var rendererMapView: MapView? = null

    private val routeOverlays = mutableListOf<Overlay>()

    fun cacheKey(points: List<TrackPoint>): String {
        if (points.isEmpty()) return "empty"
        val first = points.first()
        val last = points.last()
        // Routes with the same endpoints and point count share a key. Three points from (1.0,2.0)
        // to (3.0,4.0) give "1.0,2.0:3.0,4.0:3".
        return "${first.latitude},${first.longitude}:${last.latitude},${last.longitude}:${points.size}"
    }

    /**
     * Generate a deterministic cache key from trackId + point count.
     */
    fun cacheKeyForTrack(trackId: String, pointCount: Int): String = "track_${trackId}_$pointCount"

    // ── Disk persistence ────────────────────────────────────────────────────

    fun getDiskCachedBitmap(context: Context, trackId: String, pointCount: Int): Bitmap? {
        val file = thumbnailFile(context, trackId, pointCount)
        if (!file.exists()) return null
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (_: Exception) {
            // A file that fails to decode is deleted, so the next request renders it again.
            file.delete()
            null
        }
    }

    fun saveDiskCachedBitmap(context: Context, trackId: String, pointCount: Int, bitmap: Bitmap) {
        try {
            val file = thumbnailFile(context, trackId, pointCount)
            file.parentFile?.mkdirs()
            // Deletes this track's files for other point counts, so after a successful write only
            // the newest thumbnail per track remains.
            file.parentFile?.listFiles()?.filter {
                it.name.startsWith("${trackId}_") && it.name != file.name
            }?.forEach { it.delete() }
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out)
            }
        } catch (e: Exception) {
            Log.w("RouteThumbnailCache", "Failed to save thumbnail to disk", e)
        }
    }

    private fun thumbnailFile(context: Context, trackId: String, pointCount: Int): File {
        return File(context.cacheDir, "thumbnails/${trackId}_$pointCount.webp")
    }

    // ── Disk persistence by cache key ───────────────────────────────────────

    fun getDiskCachedBitmapByKey(context: Context, cacheKey: String): Bitmap? {
        val file = thumbnailFileByKey(context, cacheKey)
        if (!file.exists()) return null
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    fun saveDiskCachedBitmapByKey(context: Context, cacheKey: String, bitmap: Bitmap) {
        try {
            val file = thumbnailFileByKey(context, cacheKey)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out)
            }
        } catch (e: Exception) {
            Log.w("RouteThumbnailCache", "Failed to save thumbnail to disk", e)
        }
    }

    private fun thumbnailFileByKey(context: Context, cacheKey: String): File {
        // "1.0,2.0:3.0,4.0:3" becomes the file "1.0_2.0-3.0_4.0-3.webp".
        val safeKey = cacheKey.replace(",", "_").replace(":", "-")
        return File(context.cacheDir, "thumbnails/$safeKey.webp")
    }

    /**
     * Attach the shared MapView instance used for rendering.
     * Resumes processing of any queued requests.
     */
    fun attachMapView(mv: MapView) {
        rendererMapView = mv
        if (renderQueue.isNotEmpty() && !isRendering) {
            processNext()
        }
    }

    fun getMapView(): MapView? = rendererMapView

    fun getCachedBitmap(key: String): Bitmap? = bitmapCache.get(key)

    fun putCachedBitmap(key: String, bitmap: Bitmap) {
        bitmapCache.put(key, bitmap)
    }

    /**
     * Request a route thumbnail. If cached, [onReady] fires synchronously.
     * Otherwise the request is queued and [onReady] fires once it has been rendered.
     */
    fun requestRender(
        points: List<TrackPoint>,
        cacheKey: String,
        routeColorHex: String = "#2979FF",
        showEndpointMarkers: Boolean = true,
        endpointMarkerRadius: Int = 5,
        routeBoundsPaddingPx: Int = 16,
        onReady: (Bitmap) -> Unit
    ) {
        // Memory cache: deliver immediately
        val cached = bitmapCache.get(cacheKey)
        if (cached != null) {
            onReady(cached)
            return
        }

        // Not cached yet — enqueue for rendering
        val existingIdx = renderQueue.indexOfFirst { it.cacheKey == cacheKey }
        // Only one queued request per key; the replaced request's onReady still gets the bitmap,
        // just before the new one's.
        if (existingIdx >= 0) {
            // Replace the queued request for this key (most recent caller's settings win)
            val replacedOnReady = renderQueue[existingIdx].onReady
            renderQueue[existingIdx] = RenderRequest(
                points, cacheKey, routeColorHex,
                showEndpointMarkers, endpointMarkerRadius, routeBoundsPaddingPx
            ) { replacedOnReady(it); onReady(it) }
        } else {
            renderQueue.addLast(
                RenderRequest(
                    points, cacheKey, routeColorHex,
                    showEndpointMarkers, endpointMarkerRadius, routeBoundsPaddingPx, onReady
                )
            )
        }
        // Without an attached MapView the request waits in the queue until attachMapView.
        if (!isRendering && rendererMapView != null) {
            processNext()
        }
    }

    /**
     * The thumbnail of a track: from memory, else from disk, else rendered on the shared MapView
     * (waiting until one is attached) and then kept in both caches. Null for fewer than 2 points.
     */
    suspend fun ensureThumbnail(context: Context, trackId: String, pointCount: Int, points: List<TrackPoint>): Bitmap? {
        val key = cacheKeyForTrack(trackId, pointCount)
        getCachedBitmap(key)?.let { return it }
        getDiskCachedBitmap(context, trackId, pointCount)?.let {
            putCachedBitmap(key, it)
            return it
        }
        if (points.size < 2) return null
        val bitmap = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont -> requestRender(points, key) { if (cont.isActive) cont.resume(it) } }
        }
        saveDiskCachedBitmap(context, trackId, pointCount, bitmap)
        return bitmap
    }

    // ── Queue processing ───────────────────────────────────────────────────

    private fun processNext() {
        if (renderQueue.isEmpty()) {
            isRendering = false
            return
        }

        isRendering = true
        val req = renderQueue.removeFirst()
        val mv = rendererMapView

        // Put back at the front with isRendering false, so the next request or attachMapView can
        // restart processing in the same order. A MapView off the window (its host left the screen,
        // or is not attached yet) runs no delayed render posted to it, so it counts as none.
        if (mv == null || !mv.isAttachedToWindow) {
            renderQueue.addFirst(req)
            isRendering = false
            return
        }

        // Check memory cache first (may have been populated while queued)
        val earlyCached = bitmapCache.get(req.cacheKey)
        // A cache hit is delivered at once, with no delay for tiles.
        if (earlyCached != null) {
            req.onReady(earlyCached)
            processNext()
            return
        }

        try {
            // Clear previous route overlays
            for (overlay in routeOverlays) {
                mv.overlays.remove(overlay)
            }
            routeOverlays.clear()

            val geoPoints = req.points.map { GeoPoint(it.latitude, it.longitude) }
            val segments = buildSegments(req.points)

            // With no segments the old overlays are still cleared and the previous viewport is
            // snapshotted as is.
            if (segments.isNotEmpty()) {
                val color = try {
                    Color.parseColor(req.routeColorHex)
                } catch (_: Exception) {
                    // Fallback is the same colour as the default "#2979FF": 0x29=41, 0x79=121,
                    // 0xFF=255.
                    Color.rgb(41, 121, 255)
                }

                for (segment in segments) {
                    val segGeoPoints = segment.map { GeoPoint(it.latitude, it.longitude) }
                    // A polyline needs at least two points.
                    if (segGeoPoints.size < 2) continue
                    val polyline = Polyline().apply {
                        setPoints(segGeoPoints)
                        outlinePaint.color = color
                        outlinePaint.strokeWidth = 5f
                    }
                    mv.overlays.add(polyline)
                    routeOverlays += polyline
                }

                if (req.showEndpointMarkers && geoPoints.isNotEmpty()) {
                    val startMarker = Marker(mv).apply {
                        position = geoPoints.first()
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = circleMarkerDrawable("#22C55E")
                    }
                    val endMarker = Marker(mv).apply {
                        position = geoPoints.last()
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = circleMarkerDrawable("#EF4444")
                    }
                    mv.overlays.add(startMarker)
                    mv.overlays.add(endMarker)
                    routeOverlays += startMarker
                    routeOverlays += endMarker
                }

                val box = BoundingBox.fromGeoPoints(geoPoints)
                mv.controller.setCenter(box.centerWithDateLine)
                mv.controller.setZoom(15.0)
                mv.zoomToBoundingBox(box, false, req.routeBoundsPaddingPx)
            }

            // Wait for tiles + layout to settle, then render
            mv.postDelayed({
                val currentMv = rendererMapView
                // Reads the field again: a MapView attached during the delay lacks this route's
                // overlays, so the request goes back to the front and is built again on it.
                if (currentMv === mv && currentMv.width > 0 && currentMv.height > 0) {
                    try {
                        val bitmap = Bitmap.createBitmap(
                            currentMv.width,
                            currentMv.height,
                            Bitmap.Config.RGB_565
                        )
                        currentMv.draw(Canvas(bitmap))
                        bitmapCache.put(req.cacheKey, bitmap)
                        // If drawing throws, nothing is cached and onReady is not called.
                        req.onReady(bitmap)
                    } catch (_: Exception) {
                        // skip — not critical
                    }
                } else {
                    // With no MapView the request is dropped without a callback; with a new or
                    // zero-size view it goes back to the front and is retried after another delay.
                    if (currentMv != null) {
                        // New MapView, or no size yet — requeue so it is retried
                        renderQueue.addFirst(req)
                    }
                }
                processNext()
            }, 1000L)
        } catch (_: Exception) {
            // A failure while building overlays drops this request without calling onReady and
            // moves on to the next.
            processNext()
        }
    }
}
