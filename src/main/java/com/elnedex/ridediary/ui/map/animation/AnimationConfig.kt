/*
 * Holds the constants shared by the animation code: video format, output and capture sizes with
 * smaller low-RAM variants, duration limits, trail, annotation, camera, watermark and speed-colour
 * settings. It also provides a low-RAM device check.
 */
package com.elnedex.ridediary.ui.map.animation

import android.app.ActivityManager
import android.content.Context

/**
 * 动画生成全局配置 — 所有可调参数的唯一来源
 */
object AnimationConfig {

    // ---- 视频格式 ----

    const val MIME_TYPE = "video/avc"
    const val FRAME_RATE = 30

    // 输出分辨率 1080×1920
    const val OUTPUT_WIDTH = 1080
    const val OUTPUT_HEIGHT = 1920
    // 低内存设备输出分辨率 720×1280
    const val OUTPUT_WIDTH_LOW = 720
    const val OUTPUT_HEIGHT_LOW = 1280
    /**
     * Capture size is the planner's default viewport. After 80 px padding on each side, 720×1280
     * leaves 560×1120 for fitting the track.
     */
    const val CAPTURE_WIDTH = 720
    const val CAPTURE_HEIGHT = 1280
    // 低内存设备截图分辨率（减小以降低峰值内存）
    const val CAPTURE_WIDTH_LOW = 540
    const val CAPTURE_HEIGHT_LOW = 960
    const val BIT_RATE = 8_000_000
    const val I_FRAME_INTERVAL_SEC = 1

    // 低内存设备检测：由系统 ActivityManager.isLowRamDevice 判定
    fun isLowRamDevice(context: Context): Boolean {
        // The safe cast and elvis treat a missing service as a normal device, returning false.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return am?.isLowRamDevice ?: false
    }

    // ---- 时间参数 ----

    // 动画时长按轨迹里程自适应：每公里 0.30 秒，限制在 [15, 60] 秒
    const val SECONDS_PER_KM: Double = 0.30
    /**
     * The planner clamps kilometres × SECONDS_PER_KM into these bounds, so routes under 50 km get
     * 15 s and routes over 200 km get 60 s.
     */
    const val MIN_DURATION_SEC: Double = 15.0
    const val MAX_DURATION_SEC: Double = 60.0

    // 固定时间段（秒）
    const val START_RAMP_SEC: Double = 0.5    // 起步加速阶段
    const val ENDING_SEC: Double = 2.5        // 结束阶段

    // ---- 轨迹渲染 ----

    const val TRAIL_LENGTH_RATIO = 1f / 12.5f  // 拖尾长度 = 轨迹总长度的 1/12.5

    // 拖尾暖色发光（带淡入渐变）
    const val GLOW_COLOR_WIDTH_PX = 4f * 3.5f   // 4pt × ~3.5 → 14px
    const val GLOW_COLOR_ALPHA = 255
    const val GLOW_OUTLINE_WIDTH_PX = 3f * 4f    // 3pt × ~4 → 12px
    const val GLOW_OUTLINE_ALPHA = 255
    const val ROUTE_CORE_WIDTH_PX = 1f * 4f      // 1pt × ~4 → 4px
    const val ROUTE_CORE_ALPHA = 255

    // 拖尾定位点大小 (像素)
    const val HEAD_DOT_RADIUS_PX = 4f * 3.5f     // 4pt × ~3.5 → 14px
    const val HEAD_GLOW_RADIUS_PX = 8f * 3.5f    // 8pt × ~3.5 → 28px

    // ---- 标注 ----

    const val ANNOTATION_FADE_IN_SEC = 0.4f
    const val ANNOTATION_FULL_SEC = 1.7f
    const val ANNOTATION_FADE_OUT_SEC = 0.4f

    // ---- 相机 ----
    // 前进阶段使用固定缩放，进入结束阶段后才缩放到全程全貌。
    const val ZOOM_ABOVE_FIT = 1.0            // 固定缩放比全貌缩放高出的级数
    /**
     * Together with ZOOM_ABOVE_FIT this sets the follow zoom used before the ending, which then
     * eases toward fit zoom minus 0.3.
     */
    const val ZOOM_FIXED_MIN = 10.0           // 固定缩放保底值（避免缩得太小）

    // ---- 朝向 ----

    const val BEARING_SMOOTH_FRAMES = 15

    // ---- 水印 ----

    const val WATERMARK_TEXT = "摩托路线宝"
    const val TIANDITU_LICENSE = "天地图 GS(2025)1508号"

    // ---- 遮罩 ----

    // 动画播放期间不降低地图亮度，保持底图原色（alpha 0）
    const val DARK_OVERLAY_ALPHA = 0

    // ---- 速度颜色 ----

    // FPV 速度颜色梯度分界 (km/h)
    const val SPEED_GREEN_KMH = 0.0
    const val SPEED_YELLOW_KMH = 30.0
    const val SPEED_ORANGE_KMH = 60.0
    const val SPEED_RED_KMH = 90.0

    // ---- 缩放拟合 ----

    const val ZOOM_FIT_PADDING_PX = 80 // fitBounds 留白
}
