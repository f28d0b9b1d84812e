/*
 * Turns a recorded ride track into a portrait MP4 animation and saves it to the device's video
 * gallery. generate smooths the points and asks AnimationCameraPlanner for a duration and one
 * keyframe per frame. For each frame it moves and captures the map on the main thread, then draws
 * the route, head dot, markers, annotations and HUD on a background thread and hands the bitmap to
 * AnimationVideoEncoder. The encoded temp file is copied into MediaStore and then deleted. The
 * cancelled flag is checked once per frame, and the rendererDone and encoderDone flags keep the
 * final cleanup from releasing anything twice.
 */
package com.elnedex.ridediary.ui.map.animation

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.TrackPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

private const val TAG = "AnimationGenerator"
/**
 * Output frame size in pixels; the frame bitmap, the map rect and the head-dot centre all come
 * from these values.
 */
private const val W = 1080
private const val H = 1920
/**
 * Frame i is drawn at time i / FPS, and the frame count is FPS × duration, truncated; for example,
 * 12.5 s gives 375 frames.
 */
private const val FPS = 30

class AnimationGenerator(
    private val context: Context,
    private val track: LocalRideTrack,
) {
    /**
     * Volatile because cancel() may be called from another thread while the render loop on
     * Dispatchers.Default reads the flag.
     */
    @Volatile
    var cancelled = false
        private set
    /**
     * Both scale factors are passed unchanged to every AnimationRouteOverlay drawing call along
     * with the map projection.
     */
    private val scaleX = 1.5f
    private val scaleY = 1.5f

    fun cancel() { cancelled = true }

    /**
     * Computed once at construction with the same smoothing and planner as generate, so it matches
     * the rendered length rounded to whole seconds; fewer than 2 points gives 0.
     */
    val estimatedDurationSec: Int =
        if (track.points.size < 2) 0
        else {
            val smoothed = smoothTrackPoints(track.points)
            Math.round(AnimationCameraPlanner(smoothed).computeDurationSec()).toInt()
        }

    /**
     * Returns the gallery Uri on success, or a failure for too few points, a renderer setup error,
     * user cancellation or a save error; onProgress is called on Main with a fraction of 0..1 and
     * a status text.
     */
    suspend fun generate(onProgress: (Float, String) -> Unit): Result<Uri> {
        if (track.points.size < 2) {
            return Result.failure(IllegalStateException("路线点不足，至少需要 2 个点"))
        }

        val smoothed = smoothTrackPoints(track.points)

        // Renderer creation, setup and destruction, and every onProgress call, happen on Main;
        // only the per-frame compositing and the encoder finish run on Default.
        return withContext(Dispatchers.Main) {
            onProgress(0.01f, "计算动画参数...")
            val cameraPlanner = AnimationCameraPlanner(smoothed)
            val durationSec = cameraPlanner.computeDurationSec()
            val routeStats = computeRouteStats(track.points, cameraPlanner.totalDistanceKm)
            // The subtitle becomes the HUD title only when it is non-blank and differs from one
            // fixed literal; otherwise it is null.
            val wittyTitle = track.subtitle.takeIf { it.isNotBlank() && it != "请把这里改成起点途经点终点及路线的介绍信息作为标题和搜索词" }
            val totalFrames = (FPS * durationSec).toInt()
            val keyframes = cameraPlanner.generateKeyframes(totalFrames)

            // Pre-compute 标注浮现时间：每个标注在路线进度达到时浮现
            val maxAnnotReach = (durationSec - 2.5).toFloat()
            val annotationReachTimes = FloatArray(track.annotations.size) { idx ->
                val ann = track.annotations[idx]
                val prog = cameraPlanner.progressAt(ann.latitude, ann.longitude)
                prog * maxAnnotReach
            }

            Log.i(TAG, "Animation: ${smoothed.size} points, ${String.format("%.1f", cameraPlanner.totalDistanceKm)}km, ${String.format("%.1f", durationSec)}s, $totalFrames frames")

            onProgress(0.03f, "加载卫星地图...")
            val renderer = AnimationMapRenderer(context)
            val boundingBox = BoundingBox.fromGeoPoints(smoothed.map { GeoPoint(it.latitude, it.longitude) })
            val firstPt = smoothed.first()
            // A setup failure returns here, before the encoder and temp file exist.
            renderer.createAndSetup(boundingBox, cameraPlanner.fixedZoom, firstPt.latitude, firstPt.longitude).onFailure {
                return@withContext Result.failure(it)
            }

            onProgress(0.08f, "准备视频编码器...")
            val tempDir = File(context.cacheDir, "animation")
            tempDir.mkdirs()
            // The track id and current milliseconds keep repeated runs from writing the same temp
            // file.
            val tempFile = File(tempDir, "temp_${track.id}_${System.currentTimeMillis()}.mp4")
            val encoder = AnimationVideoEncoder(tempFile)
            encoder.start()
            var encoderDone = false
            var rendererDone = false
            // Everything after encoder.start() sits in this try, so the finally block releases the
            // renderer and encoder and removes the temp file on every exit, including exceptions
            // and coroutine cancellation.
            try {

            // Render off the main thread to avoid blocking UI
            withContext(Dispatchers.Default) {
                // One bitmap and canvas are reused for all frames; each frame first paints black
                // and then the map, so nothing from the previous frame shows through.
                val mapBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(mapBitmap)
                val mapRect = Rect(0, 0, W, H)
                val startTime = System.currentTimeMillis()

                try {
                for (i in keyframes.indices) {
                    // Check cancellation
                    if (cancelled) break

                    // Log progress every 30 frames (once per second)
                    if (i % 30 == 0) {
                        val elapsed = (System.currentTimeMillis() - startTime) / 1000
                        Log.d(TAG, "Frame $i/$totalFrames (${elapsed}s elapsed)")
                    }

                    val kf = keyframes[i]

                    // Camera movement and capture need Main; if the capture or the projection is
                    // null, the frame is skipped and not encoded, so the video loses that frame.
                    val result = withContext(Dispatchers.Main) {
                        renderer.updateCamera(kf.latitude, kf.longitude, kf.zoom, 0.0)
                        val bmp = renderer.captureFrame()
                        val proj = renderer.getMapView()?.projection
                        if (bmp != null && proj != null) Pair(bmp, proj) else null
                    }
                    result?.let { (bitmap, projection) ->
                        canvas.drawColor(Color.BLACK)
                        canvas.drawBitmap(bitmap, null, mapRect, null)
                        canvas.drawColor(Color.argb(0, 0, 0, 0))

                        // The planner converts route progress into the last smoothed-point index
                        // to draw, so the line grows as the camera advances.
                        val revealUntilIndex = cameraPlanner.getRevealIndex(kf.routeProgress)

                        // Ending phase skips the head dot
                        val isEnding = kf.isEnding

                        // Overlay: route line
                        AnimationRouteOverlay.drawRoute(canvas, smoothed, projection, revealUntilIndex, scaleX, scaleY)

                        // Overlay: head dot (fixed center position, skip in ending phase)
                        if (!isEnding) {
                            val centerX = W / 2f
                            val centerY = H / 2f
                            // Speed is converted from km/h to m/s, so 36 km/h becomes 10.
                            AnimationRouteOverlay.drawHeadDot(canvas, centerX, centerY, kf.speedKmh / 3.6, kf.bearing)
                        }

                        AnimationRouteOverlay.drawMarkers(canvas, smoothed, projection, kf.routeProgress, scaleX, scaleY)

                        // Overlay: annotations
                        if (track.annotationsEnabled && track.annotations.isNotEmpty()) {
                            // The frame time is compared against annotationReachTimes to decide
                            // which annotations are visible.
                            val timeSec = i.toFloat() / FPS
                            AnimationRouteOverlay.drawAnnotations(canvas, track.annotations, projection, timeSec, annotationReachTimes, scaleX, scaleY)
                        }

                        // Overlay: HUD
                        val frameTimeSec = i.toDouble() / FPS
                        AnimationHUDOverlay.drawHUD(
                            canvas, kf.altitude, kf.cumulativeDistanceKm,
                            frameTimeSec, track.title, track.startedAt, kf.isEnding, routeStats,
                            wittyTitle,
                        )

                        encoder.encodeFrame(mapBitmap)
                    }

                    // Progress update every 10 frames, posted to main thread
                    if (i % 10 == 0 || i == totalFrames - 1) {
                        val mapProgress = i.toFloat() / totalFrames
                        val progress = 0.10f + mapProgress * 0.85f
                        val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                        val remaining = if (i > 0) (elapsed / i * (totalFrames - i)).toInt() else 0
                        withContext(Dispatchers.Main) {
                            onProgress(progress, "生成中 ${i * 100 / totalFrames}%  剩余约${remaining}秒")
                        }
                    }
                }
                } finally {
                    // The bitmap is recycled in finally so its memory is freed even when encoding
                    // or a context switch throws mid-loop.
                    mapBitmap.recycle()
                }

                if (cancelled) {
                    Log.i(TAG, "Animation cancelled by user")
                    // The done flags are set before cancel and destroy so the outer finally does
                    // not call them again.
                    encoderDone = true
                    encoder.cancel()
                    // Clean up on main thread
                    withContext(Dispatchers.Main) {
                        rendererDone = true
                        renderer.destroy()
                    }
                } else {
                    Log.i(TAG, "Rendering complete: ${(System.currentTimeMillis() - startTime) / 1000}s")
                }
            }

            // Cleanup for cancellation already ran inside the render block; this step only reports
            // it and returns.
            if (cancelled) {
                withContext(Dispatchers.Main) { onProgress(0f, "已取消") }
                return@withContext Result.failure(CancellationException("用户取消"))
            }

            withContext(Dispatchers.Main) { onProgress(0.96f, "完成编码...") }
            // encoderDone becomes true only after finish returns, so if finish throws, the finally
            // block still cancels the encoder.
            val file = withContext(Dispatchers.Default) { encoder.finish().also { encoderDone = true } }
            Log.i(TAG, "MP4 file: ${file.length()} bytes")

            // Cleanup renderer on main thread
            withContext(Dispatchers.Main) {
                rendererDone = true
                renderer.destroy()
            }

            withContext(Dispatchers.Main) { onProgress(0.98f, "保存到相册...") }
            // Save errors become a failed Result rather than propagating, and the encoded file is
            // deleted whether or not the copy succeeded.
            val result = withContext(Dispatchers.IO) {
                val saved = try {
                    val uri = saveToGallery(file)
                    Result.success(uri)
                } catch (e: Exception) {
                    Result.failure(e)
                }
                file.delete()
                saved
            }

            // The final progress text depends on the save result, but the fraction is 1 in both
            // cases.
            withContext(Dispatchers.Main) { onProgress(1f, if (result.isSuccess) "完成" else "保存失败") }
            result
            } finally {
                if (!rendererDone) {
                    // NonCancellable lets the Main-thread destroy still run when the surrounding
                    // coroutine is being cancelled.
                    withContext(NonCancellable + Dispatchers.Main) { renderer.destroy() }
                }
                if (!encoderDone) encoder.cancel()
                // Removes the temp file on every exit path, including failures before the save
                // step.
                tempFile.delete()
            }
        }
    }

    @Throws(IOException::class)
    private fun saveToGallery(videoFile: File): Uri {
        // The timestamp uses local time, so two saves within one second produce the same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // 标题格式：摩托路线宝_{路线点标题}_时间戳.mp4
        val rawTitle = "摩托路线宝_${track.title}_$timestamp.mp4"
        // The display name is cut to at most 200 characters, which can drop the timestamp and
        // extension when the title is very long.
        val fileName = rawTitle.take(200)
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // On Android Q and later, the entry goes under a Movies subfolder and stays pending,
            // hidden from other apps, until IS_PENDING is reset to 0 after the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/luxianbao")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }

        // insert returning null is turned into an exception, which generate reports as a save
        // failure.
        val uri = context.contentResolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values
        ) ?: throw IllegalStateException("Failed to create MediaStore entry")

        context.contentResolver.openOutputStream(uri)?.use { out ->
            videoFile.inputStream().use { it.copyTo(out) }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
        }

        Log.i(TAG, "Saved to gallery: $uri")
        return uri
    }

    companion object {
        /**
         * A centred moving average of latitude and longitude only; other fields are kept through
         * copy. At the ends the window shrinks, so with window 5, point 0 averages points 0..2.
         * Lists shorter than the window are returned as is.
         */
        fun smoothTrackPoints(points: List<TrackPoint>, window: Int = 5): List<TrackPoint> {
            if (points.size < window) return points
            val half = window / 2
            val result = ArrayList<TrackPoint>(points.size)
            for (i in points.indices) {
                val s = (i - half).coerceAtLeast(0)
                val e = (i + half).coerceAtMost(points.size - 1)
                var sumLat = 0.0; var sumLon = 0.0
                for (j in s..e) { sumLat += points[j].latitude; sumLon += points[j].longitude }
                val count = e - s + 1
                result.add(points[i].copy(latitude = sumLat / count, longitude = sumLon / count))
            }
            return result
        }

        /**
         * Only positive speeds count toward the maximum and the average, and a missing altitude
         * counts as 0 for the extremes and for ascent.
         */
        fun computeRouteStats(points: List<TrackPoint>, totalDistKm: Double): RouteStats {
            var maxSpeedKmh = 0.0
            var totalSpeedKmh = 0.0
            var movingCount = 0
            var maxAltitudeM = -Double.MAX_VALUE
            var minAltitudeM = Double.MAX_VALUE
            var totalAscentM = 0.0

            for (i in points.indices) {
                // TrackPoint stores speed in m/s, convert to km/h
                val speedKmh = (points[i].speed ?: 0.0) * 3.6
                if (speedKmh > 0) {
                    if (speedKmh > maxSpeedKmh) maxSpeedKmh = speedKmh
                    totalSpeedKmh += speedKmh
                    movingCount++
                }
                val alt = points[i].altitude ?: 0.0
                if (alt > maxAltitudeM) maxAltitudeM = alt
                if (alt < minAltitudeM) minAltitudeM = alt
                if (i > 0) {
                    val prevAlt = points[i - 1].altitude ?: 0.0
                    val delta = alt - prevAlt
                    // Ascent sums only rises; for example, 100 → 120 → 110 → 130 gives 40 m.
                    if (delta > 0) totalAscentM += delta
                }
            }

            val avgSpeedKmh = if (movingCount > 0) totalSpeedKmh / movingCount else 0.0
            // Moving time is distance divided by average moving speed; for example, 30 km at 60
            // km/h gives 1800 s.
            val movingTimeSec = if (avgSpeedKmh > 0) (totalDistKm / avgSpeedKmh) * 3600.0 else 0.0

            return RouteStats(
                totalDistanceKm = totalDistKm,
                avgSpeedKmh = avgSpeedKmh,
                maxSpeedKmh = maxSpeedKmh,
                maxAltitude = if (maxAltitudeM == -Double.MAX_VALUE) 0.0 else maxAltitudeM,
                minAltitude = if (minAltitudeM == Double.MAX_VALUE) 0.0 else minAltitudeM,
                totalDurationSec = movingTimeSec,
                cumulativeElevGain = totalAscentM,
            )
        }
    }
}
