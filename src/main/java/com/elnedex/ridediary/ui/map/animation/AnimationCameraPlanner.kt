/*
 * Turns a GPS track into one camera keyframe per video frame for a route animation. The first init
 * block builds cumulative haversine distances, and the second takes the bounding box to derive
 * fitZoom, the centre and fixedZoom. generateKeyframes maps each frame to a forward progress,
 * places the camera on the track by distance, then eases toward the overview centre and zoom in
 * the final frames and smooths bearings. getRevealIndex and progressAt convert between progress
 * and track positions using the same cumulative distances.
 */
package com.elnedex.ridediary.ui.map.animation

import com.elnedex.ridediary.model.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 动画摄像头路径规划器
 *
 * 从 TrackPoint 列表生成每帧的摄像头位姿（位置/缩放/朝向/go 点位）。
 *
 * 动画时长按轨迹总里程自适应：每公里 [AnimationConfig.SECONDS_PER_KM] 秒，
 * 前进阶段以固定缩放跟随轨迹，到达终点时平滑缩放到全程全貌。
 */
class AnimationCameraPlanner(
    private val points: List<TrackPoint>,
    private val captureWidth: Int = AnimationConfig.CAPTURE_WIDTH,
    private val captureHeight: Int = AnimationConfig.CAPTURE_HEIGHT,
) {
    // 轨迹累积距离（千米），长度 = points.size
    private val cumDist: MutableList<Double> = mutableListOf(0.0)
    val totalDistanceKm: Double

    init {
        // Two points guarantee at least one segment, so later code can always read segIdx - 1 as a
        // valid index.
        require(points.size >= 2) { "Need at least 2 points" }
        for (i in 1 until points.size) {
            val d = haversineKm(points[i - 1].latitude, points[i - 1].longitude, points[i].latitude, points[i].longitude)
            // cumDist[i] is the distance from points[0] to points[i], so it never decreases and
            // its last value is the route length.
            cumDist.add(cumDist.last() + d)
        }
        totalDistanceKm = cumDist.last()
    }

    fun computeDurationSec(): Double =
        (totalDistanceKm * AnimationConfig.SECONDS_PER_KM)
            .coerceIn(AnimationConfig.MIN_DURATION_SEC, AnimationConfig.MAX_DURATION_SEC)

    // ---- 预计算固定缩放 ----

    val fitZoom: Double
    val centerLat: Double
    val centerLng: Double
    val fixedZoom: Double

    init {
        var minLat = 90.0; var maxLat = -90.0
        var minLng = 180.0; var maxLng = -180.0
        for (p in points) {
            if (p.latitude < minLat) minLat = p.latitude
            if (p.latitude > maxLat) maxLat = p.latitude
            if (p.longitude < minLng) minLng = p.longitude
            if (p.longitude > maxLng) maxLng = p.longitude
        }

        fitZoom = computeFitZoom(minLat, maxLat, minLng, maxLng)
        centerLat = (minLat + maxLat) / 2.0
        centerLng = (minLng + maxLng) / 2.0
        // Example: a fitZoom of 8.2 plus 1.0 gives 9.2, which the floor lifts to 10; a fitZoom of
        // 17.5 gives 18.5, capped to 18.
        fixedZoom = max(fitZoom + AnimationConfig.ZOOM_ABOVE_FIT, AnimationConfig.ZOOM_FIXED_MIN)
            .coerceAtMost(18.0)
    }

    private fun computeFitZoom(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double): Double {
        // A track whose points nearly coincide has no usable span, so a fixed close zoom is
        // returned instead of dividing by a near-zero span.
        if (maxLat - minLat < 0.0001 && maxLng - minLng < 0.0001) return 17.0 // 单点兜底

        // 有效视口 = 减去 padding 后的区域
        val effW = (captureWidth - AnimationConfig.ZOOM_FIT_PADDING_PX * 2).coerceAtLeast(100)
        val effH = (captureHeight - AnimationConfig.ZOOM_FIT_PADDING_PX * 2).coerceAtLeast(100)

        val lngSpan = if (maxLng - minLng > 0.0001) maxLng - minLng else 0.01
        val mercatorSpan = mercatorY(maxLat) - mercatorY(minLat)
        val mercatorSpanSafe = if (mercatorSpan > 0.0001) mercatorSpan else 0.01

        // At zoom 0 the 256 px world covers 360° of longitude, so zoom = log2(pixels per
        // world-width ratio); e.g. effW 560 and a 1° span give log2(787.5) ≈ 9.6.
        val zoomW = ln(effW * 360.0 / (lngSpan * 256.0)) / LN2
        // Vertically the Mercator y range 2π maps to 256 px at zoom 0, so the same log2 formula
        // uses the projected latitude span.
        val zoomH = ln(effH * 2.0 * PI / (mercatorSpanSafe * 256.0)) / LN2

        // Taking the smaller zoom makes the tighter dimension fit, so the whole box stays visible.
        return min(zoomW, zoomH).coerceIn(1.0, 18.0)
    }

    private fun mercatorY(latDeg: Double): Double {
        // Latitude is clamped because tan(π/4 + φ/2) grows without bound near the poles.
        val rad = Math.toRadians(latDeg.coerceIn(-85.0, 85.0))
        return ln(tan(PI / 4.0 + rad / 2.0))
    }

    companion object {
        fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val R = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = kotlin.math.sin(dLat / 2).let { it * it } +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    kotlin.math.sin(dLng / 2).let { it * it }
            return R * 2.0 * kotlin.math.atan2(sqrt(a), sqrt(1 - a))
        }

        private const val LN2 = 0.6931471805599453
    }

    // ---- 生成关键帧 ----

    fun generateKeyframes(totalFrames: Int): List<CameraKeyframe> {
        val keyframes = mutableListOf<CameraKeyframe>()
        // 最后 75 帧为结束阶段
        val endStartFrame = (totalFrames - 75).coerceAtLeast(0)
        // 起步加速最多 15 帧
        val rampFrames = min(15, endStartFrame.coerceAtLeast(1))
        // 匀速阶段每帧进度，使加速段与匀速段在 endStartFrame 时恰好走完全程
        val cruiseSpeed = if (endStartFrame > 0) 1f / (endStartFrame - rampFrames * 0.5f) else 0f

        // Example: 900 frames gives endStartFrame 825, rampFrames 15 and cruiseSpeed 1/817.5, so
        // progress reaches exactly 1 at frame 825. With 75 or fewer frames endStartFrame is 0, and
        // every frame is an ending frame at progress 1.
        for (frame in 0 until totalFrames) {
            val forwardProgress = forwardProgress(frame, endStartFrame, rampFrames, cruiseSpeed)
            // 按前进进度换算行驶距离
            val camProgress = forwardProgress.toDouble()
            val distKm = camProgress * totalDistanceKm

            // 在轨迹上按距离定位 GPS 位置
            val segIdx = (cumDist.indexOfFirst { it > distKm }).let { i ->
                if (i <= 0) points.size - 1 else i.coerceAtMost(points.size - 1)
            }
            // segIdx is the first point whose cumulative distance exceeds distKm, or the last
            // point when none does. It is therefore at least 1, and startSeg is the segment start.
            val startSeg = segIdx - 1
            val segDist = cumDist[segIdx] - cumDist[startSeg]
            // A zero-length segment (duplicate points) uses 0 to avoid dividing by zero.
            val segT = if (segDist > 0) ((distKm - cumDist[startSeg]) / segDist).coerceIn(0.0, 1.0) else 0.0

            // Position is interpolated linearly in degrees between the two segment ends.
            val camLat = points[startSeg].latitude + (points[segIdx].latitude - points[startSeg].latitude) * segT
            val camLng = points[startSeg].longitude + (points[segIdx].longitude - points[startSeg].longitude) * segT

            // 根据轨迹点进度取 go 点
            val ptIndex = (points.size * forwardProgress).toInt().coerceAtMost(points.size - 1)
            // ptIndex is chosen by point count rather than distance, so with uneven sampling the
            // point supplying speed and altitude can differ from the camera's position.
            val head = points[ptIndex]

            // 结束阶段：平滑缩放到全程全貌
            // 居中到轨迹中点，目标缩放比全貌缩放低 0.3 级（不低于 3）
            val endProgress = if (frame >= endStartFrame) {
                // t runs from 0 to (n-1)/n over the n ending frames, so the last frame's eased
                // value is just under 1.
                val t = (frame - endStartFrame).toDouble() / (totalFrames - endStartFrame)
                easeOutQuint(t)
            } else 0.0
            // The overview zoom is 0.3 below fitZoom so the whole route sits with some margin, but
            // never below zoom 3.
            val endZoom = (fitZoom - 0.3).coerceAtLeast(3.0)

            val camCenterLat = camLat + (centerLat - camLat) * endProgress
            val camCenterLng = camLng + (centerLng - camLng) * endProgress
            val zoom = fixedZoom + (endZoom - fixedZoom) * endProgress

            // 朝向：从当前位置指向所在路段终点
            val bearing = computeBearing(
                camLat, camLng,
                points[segIdx].latitude, points[segIdx].longitude,
            )

            keyframes.add(
                CameraKeyframe(
                    frameIndex = frame,
                    latitude = camCenterLat,
                    longitude = camCenterLng,
                    zoom = zoom,
                    bearing = bearing,
                    routeProgress = forwardProgress,
                    routePointIndex = ptIndex,
                    speedKmh = (head.speed ?: 0.0) * 3.6,
                    altitude = head.altitude ?: 0.0,
                    cumulativeDistanceKm = camProgress * totalDistanceKm,
                    isEnding = frame >= endStartFrame,
                )
            )
        }

        // Bearings are computed per frame from short segments and can jump at vertices, so they
        // are averaged over neighbouring frames.
        return smoothBearings(keyframes, AnimationConfig.BEARING_SMOOTH_FRAMES)
    }

    // ---- 路径逆向查找 ----

    fun getRevealIndex(progress: Float): Int {
        // Returns the last point at or before the given distance. Example: cumDist [0, 1, 3] with
        // progress 0.5 gives 1.5 km, the first larger entry is index 2, so index 1 is returned.
        val distKm = progress * totalDistanceKm
        val idx = cumDist.indexOfFirst { it > distKm }
        return when {
            idx < 0 -> points.lastIndex
            idx == 0 -> 0
            else -> idx - 1
        }
    }

    /**
     * The nearest point is found by squared degree differences, not metres, and its cumulative
     * distance fraction is returned.
     */
    fun progressAt(lat: Double, lng: Double): Float {
        // 找到距离最近的轨迹点
        var minD = Double.MAX_VALUE
        var bestIdx = 0
        for (i in points.indices) {
            val dLat = lat - points[i].latitude
            val dLng = lng - points[i].longitude
            val d = dLat * dLat + dLng * dLng
            if (d < minD) { minD = d; bestIdx = i }
        }
        val distKm = cumDist[bestIdx]
        // totalDistanceKm is 0 when all points coincide, and 0 is returned then.
        return if (totalDistanceKm > 0) (distKm / totalDistanceKm).toFloat() else 0f
    }

    // ---- 工具 ----

    private fun computeBearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLng = Math.toRadians(lng2 - lng1)
        val lat1R = Math.toRadians(lat1)
        val lat2R = Math.toRadians(lat2)
        val y = sin(dLng) * cos(lat2R)
        val x = cos(lat1R) * sin(lat2R) - sin(lat1R) * cos(lat2R) * cos(dLng)
        // atan2 yields -180..180, so adding 360 and taking the remainder maps the result into [0,
        // 360).
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    private fun smoothBearings(keyframes: List<CameraKeyframe>, window: Int): List<CameraKeyframe> {
        if (window <= 1 || keyframes.size < window) return keyframes
        val half = window / 2
        return keyframes.mapIndexed { i, kf ->
            var sinSum = 0.0; var cosSum = 0.0
            // Averaging sin and cos instead of degrees makes 350° and 10° average to 0°, not 180°.
            // The window is centred and truncated at the list ends.
            for (j in max(0, i - half)..min(keyframes.size - 1, i + half)) {
                val bearing = Math.toRadians(keyframes[j].bearing)
                sinSum += sin(bearing); cosSum += cos(bearing)
            }
            kf.copy(bearing = (Math.toDegrees(atan2(sinSum, cosSum)) + 360.0) % 360.0)
        }
    }

    private fun easeOutQuint(t: Double): Double {
        val t1 = t - 1.0
        // Starts at 0 and decelerates toward 1; e.g. t = 0.5 gives 1 - 1/32 = 0.96875.
        return 1.0 + t1 * t1 * t1 * t1 * t1
    }

    // 加速 rampFrames 帧 + 匀速，两段连续；endStartFrame 起进度固定为 1。

    private fun forwardProgress(
        frame: Int,
        endStartFrame: Int,
        rampFrames: Int,
        cruiseSpeed: Float,
    ): Float = when {
        frame >= endStartFrame -> 1f
        // At t = 1 the ramp gives cruiseSpeed × rampFrames × 0.5, matching the cruise branch at
        // frame = rampFrames. Its per-frame slope there equals cruiseSpeed, so position and speed
        // are both continuous.
        frame < rampFrames -> {
            val t = frame.toFloat() / rampFrames.toFloat()
            cruiseSpeed * rampFrames.toFloat() * (t * t * t - 0.5f * t * t * t * t)
        }
        else -> cruiseSpeed * (0.5f * rampFrames + (frame - rampFrames).toFloat())
    }
}
