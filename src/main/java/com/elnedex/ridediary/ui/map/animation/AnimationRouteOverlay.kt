/*
 * Every method draws straight onto the given canvas and converts coordinates with screen, which
 * takes a projected pixel and multiplies it by the scale factors. The paints are shared by the
 * whole object and their colour or alpha is changed while drawing, so calls must not overlap;
 * drawHeadDot puts corePaint's colour back when done. Nothing else carries over between frames.
 */
package com.elnedex.ridediary.ui.map.animation

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the animation's route layers on a frame. Positions come from the capture map's projection
 * and are scaled by scaleX/scaleY to the output frame.
 */
object AnimationRouteOverlay {

    /**
     * Round caps and joins keep line ends and the turns between short segments smooth.
     */
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = AnimationConfig.ROUTE_CORE_WIDTH_PX
        color = Color.argb(AnimationConfig.ROUTE_CORE_ALPHA, 255, 255, 255)
    }
    /**
     * Copying corePaint keeps its stroke style, caps and joins; only width and colour differ.
     */
    private val outlinePaint = Paint(corePaint).apply {
        strokeWidth = AnimationConfig.GLOW_OUTLINE_WIDTH_PX
        color = Color.argb(AnimationConfig.GLOW_OUTLINE_ALPHA, 41, 121, 255)
    }
    /**
     * Its colour is set afresh for each trail piece in drawRoute.
     */
    private val glowPaint = Paint(corePaint).apply {
        strokeWidth = AnimationConfig.GLOW_COLOR_WIDTH_PX
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 36f
    }

    /**
     * For example, pixel (100, 50) with scale factors 1.5 and 2 lands at (150, 100) on the output
     * frame.
     */
    private fun screen(projection: Projection, lat: Double, lon: Double, scaleX: Float, scaleY: Float): Pair<Float, Float> {
        val p = projection.toPixels(GeoPoint(lat, lon), Point())
        return p.x * scaleX to p.y * scaleY
    }

    /**
     * from and to are both included and must be valid indices into points.
     */
    private fun pathOf(points: List<TrackPoint>, from: Int, to: Int, projection: Projection, scaleX: Float, scaleY: Float): Path {
        val path = Path()
        for (i in from..to) {
            val (x, y) = screen(projection, points[i].latitude, points[i].longitude, scaleX, scaleY)
            if (i == from) path.moveTo(x, y) else path.lineTo(x, y)
        }
        return path
    }

    /**
     * The route up to revealIdx: a blue outline with a white core, and the last stretch (a
     * TRAIL_LENGTH_RATIO share of the points) glowing warm, fading in towards the head.
     */
    fun drawRoute(canvas: Canvas, points: List<TrackPoint>, projection: Projection, revealIdx: Int, scaleX: Float, scaleY: Float) {
        // revealIdx is clamped to the last point; with fewer than two visible points there is no
        // line to draw.
        val last = revealIdx.coerceAtMost(points.lastIndex)
        if (last < 1) return
        val path = pathOf(points, 0, last, projection, scaleX, scaleY)
        // The outline goes first so the narrower core sits on top of it.
        canvas.drawPath(path, outlinePaint)
        canvas.drawPath(path, corePaint)
        // The trail covers a fixed share of the whole route counted back from the head and never
        // starts before point 0; taking the ratio as 0.1 for example, with 1000 points and last
        // 500, it starts at 400.
        val trailStart = (last - (points.size * AnimationConfig.TRAIL_LENGTH_RATIO).toInt()).coerceAtLeast(0)
        // The trail is split into 8 pieces by integer division; with last 500 and trailStart 400
        // they run 400-412 up to 487-500, neighbours sharing a point. A trail shorter than 8
        // points gives some empty pieces, which are skipped.
        val steps = 8
        for (s in 0 until steps) {
            val a = trailStart + (last - trailStart) * s / steps
            val b = trailStart + (last - trailStart) * (s + 1) / steps
            if (b <= a) continue
            // Alpha grows from one eighth of GLOW_COLOR_ALPHA to all of it, so the piece at the
            // head is the most opaque.
            glowPaint.color = Color.argb(AnimationConfig.GLOW_COLOR_ALPHA * (s + 1) / steps, 255, 170, 0)
            canvas.drawPath(pathOf(points, a, b, projection, scaleX, scaleY), glowPaint)
        }
    }

    /** The moving head: a glow in the speed colour, a white dot and a tick pointing along the bearing. */
    fun drawHeadDot(canvas: Canvas, cx: Float, cy: Float, speedMps: Double, bearing: Double) {
        // Speed in m/s times 3.6 gives km/h; 5 m/s is 18 km/h.
        val color = speedColor(speedMps * 3.6)
        fillPaint.color = color
        // Setting the colour also sets the paint's alpha, so the lower alpha must come after it.
        fillPaint.alpha = 90
        canvas.drawCircle(cx, cy, AnimationConfig.HEAD_GLOW_RADIUS_PX, fillPaint)
        fillPaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, AnimationConfig.HEAD_DOT_RADIUS_PX, fillPaint)
        // Bearing runs clockwise from north: sine gives the x offset and minus cosine the y
        // offset, since screen y grows downward; a bearing of 90 points the tick straight right.
        val rad = Math.toRadians(bearing)
        val len = AnimationConfig.HEAD_GLOW_RADIUS_PX
        corePaint.color = color
        canvas.drawLine(cx, cy, cx + (sin(rad) * len).toFloat(), cy - (cos(rad) * len).toFloat(), corePaint)
        // corePaint is shared with drawRoute, so its white colour is restored here.
        corePaint.color = Color.argb(AnimationConfig.ROUTE_CORE_ALPHA, 255, 255, 255)
    }

    /** Start point always; the end point once the route is fully revealed. */
    fun drawMarkers(canvas: Canvas, points: List<TrackPoint>, projection: Projection, progress: Float, scaleX: Float, scaleY: Float) {
        if (points.isEmpty()) return
        val (sx, sy) = screen(projection, points.first().latitude, points.first().longitude, scaleX, scaleY)
        drawPin(canvas, sx, sy, Color.rgb(34, 197, 94))
        // The end pin waits until progress reaches 1.
        if (progress >= 1f) {
            val (ex, ey) = screen(projection, points.last().latitude, points.last().longitude, scaleX, scaleY)
            drawPin(canvas, ex, ey, Color.rgb(239, 68, 68))
        }
    }

    /**
     * A white disc 4 px wider than the coloured dot gives the pin its ring.
     */
    private fun drawPin(canvas: Canvas, x: Float, y: Float, color: Int) {
        fillPaint.color = Color.WHITE
        canvas.drawCircle(x, y, AnimationConfig.HEAD_DOT_RADIUS_PX + 4f, fillPaint)
        fillPaint.color = color
        canvas.drawCircle(x, y, AnimationConfig.HEAD_DOT_RADIUS_PX, fillPaint)
    }

    /**
     * Each annotation shows from its reach time: it fades in, stays, then fades out
     * (ANNOTATION_FADE_IN_SEC, ANNOTATION_FULL_SEC, ANNOTATION_FADE_OUT_SEC).
     */
    fun drawAnnotations(
        canvas: Canvas,
        annotations: List<LocalTrackAnnotation>,
        projection: Projection,
        timeSec: Float,
        reachTimes: FloatArray,
        scaleX: Float,
        scaleY: Float,
    ) {
        val fadeIn = AnimationConfig.ANNOTATION_FADE_IN_SEC
        val full = AnimationConfig.ANNOTATION_FULL_SEC
        val fadeOut = AnimationConfig.ANNOTATION_FADE_OUT_SEC
        annotations.forEachIndexed { i, annotation ->
            val t = timeSec - reachTimes.getOrElse(i) { Float.MAX_VALUE }
            // An annotation without a reach time gets Float.MAX_VALUE, leaving t far below zero,
            // so it is skipped, as is one whose fade-out has ended.
            if (t < 0f || t > fadeIn + full + fadeOut) return@forEachIndexed
            // Taking a fade-in of 0.5 s for example, t of 0.25 gives alpha 0.5; during the
            // fade-out the value falls linearly to 0.
            val alpha = when {
                t < fadeIn -> t / fadeIn
                t < fadeIn + full -> 1f
                else -> 1f - (t - fadeIn - full) / fadeOut
            }.coerceIn(0f, 1f)
            val (x, y) = screen(projection, annotation.latitude, annotation.longitude, scaleX, scaleY)
            // A blank body falls back to a fixed default text.
            val text = annotation.body.ifBlank { "标注" }
            val w = textPaint.measureText(text) + 32f
            // The box is centred above the point, 40 to 96 px over it, with 16 px padding on each
            // side of the text.
            val box = RectF(x - w / 2, y - 96f, x + w / 2, y - 40f)
            // The box reaches at most alpha 200, so some map shows through even when fully faded
            // in.
            fillPaint.color = Color.argb((alpha * 200).toInt(), 17, 24, 39)
            canvas.drawRoundRect(box, 16f, 16f, fillPaint)
            textPaint.alpha = (alpha * 255).toInt()
            // The text baseline sits 16 px above the box's bottom edge.
            canvas.drawText(text, box.left + 16f, box.bottom - 16f, textPaint)
            fillPaint.color = Color.argb((alpha * 255).toInt(), 245, 158, 11)
            canvas.drawCircle(x, y, AnimationConfig.HEAD_DOT_RADIUS_PX, fillPaint)
        }
    }

    /**
     * Thresholds are tested from the top down, so the first one the speed reaches decides the
     * colour; below all of them the last colour is used.
     */
    private fun speedColor(kmh: Double): Int = when {
        kmh >= AnimationConfig.SPEED_RED_KMH -> Color.rgb(239, 68, 68)
        kmh >= AnimationConfig.SPEED_ORANGE_KMH -> Color.rgb(249, 115, 22)
        kmh >= AnimationConfig.SPEED_YELLOW_KMH -> Color.rgb(234, 179, 8)
        else -> Color.rgb(34, 197, 94)
    }
}
