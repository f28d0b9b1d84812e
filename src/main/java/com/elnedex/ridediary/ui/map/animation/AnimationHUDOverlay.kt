/*
 * Draws a heads-up display onto a caller-supplied Canvas for each animation frame, choosing
 * between a small centred distance panel and a larger closing card. drawHUD is the only public
 * entry point and routes to one of two private drawers. No mutable state is kept: sizes are
 * constants and every Paint is built fresh on each call, so calls need no particular order. Each
 * drawer measures its text first, sizes and centres a translucent rounded rectangle from those
 * widths, then draws the text over it.
 */
package com.elnedex.ridediary.ui.map.animation

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

/**
 * HUD overlay drawn on top of animation frames.
 *
 * - During playback: a centered distance block (large km number) with altitude.
 * - On the ending slide: a centered dark card containing name, description and stats.
 */
object AnimationHUDOverlay {

    /**
     * PADDING only sets the distance panel's reference line: 110 + 125 = 235.
     */
    private const val PADDING = 110f
    private const val PANEL_CORNER = 14f

    /**
     * These are raw pixel values passed to Paint.textSize, so they do not scale with screen
     * density.
     */
    private val distTextSize = 72f   // big distance number
    private val altTextSize = 26f   // small stats text

    // Ending cinematic overlay sizes.
    private const val endingOverlayPadding = 36f
    private const val endingOverlayCorner = 24f
    private val endingRow1Size = 44f
    private val endingRow2Size = 38f
    private val endingRow3Size = 38f
    private val descTextSize = 38f

    /**
     * Draw HUD onto [canvas].
     *
     * When [isEnding] and [stats] are given, the ending card (name/description/stats) is drawn;
     * otherwise the distance block with altitude is drawn.
     */
    fun drawHUD(
        canvas: Canvas,
        altitude: Double,
        distanceKm: Double,
        elapsedSec: Double,
        routeTitle: String,
        routeDate: String,
        isEnding: Boolean,
        stats: RouteStats? = null,
        routeDescription: String? = null
    ) {
        val cw = canvas.width.toFloat()

        // If isEnding is true but stats is null, the distance panel is drawn instead of the card.
        if (isEnding && stats != null) {
            drawEndingTopBar(
                canvas,
                routeTitle,
                stats,
                routeDescription
            )
        } else {
            // With panelY 235, the panel background spans y 180 to 270.
            drawDistanceBlock(
                canvas = canvas,
                canvasWidth = cw,
                panelY = PADDING + 125f,
                distanceKm = distanceKm,
                altitude = altitude
            )
        }
    }

    private fun drawEndingTopBar(
        canvas: Canvas,
        routeTitle: String,
        routeStats: RouteStats,
        routeDescription: String?
    ) {
        val cw = canvas.width.toFloat()
        val title = "摩托路线宝 · $routeTitle"
        // String.format uses the default locale, so the decimal separator in these rows follows
        // device settings.
        val summary = String.format(
            "总里程 %.1fkm · 时长 %s · 均速 %.0fkm/h",
            routeStats.totalDistanceKm,
            formatDuration(routeStats.totalDurationSec),
            routeStats.avgSpeedKmh
        )
        val extra = String.format(
            "最高时速 %.0fkm/h · 最高海拔 %.0fm · 累计爬升 %.0fm",
            routeStats.maxSpeedKmh,
            routeStats.maxAltitude,
            routeStats.cumulativeElevGain
        )

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = endingRow1Size
            isFakeBoldText = true
        }
        val summaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(221, 255, 255, 255)
            textSize = endingRow2Size
        }
        val extraPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(204, 255, 255, 255)
            textSize = endingRow3Size
        }
        val descPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(238, 255, 255, 255)
            textSize = descTextSize
        }

        val titleWidth = titlePaint.measureText(title)
        val summaryWidth = summaryPaint.measureText(summary)
        val extraWidth = extraPaint.measureText(extra)
        // The widest of the three fixed rows becomes the wrap width for the description, so a long
        // description breaks into lines instead of widening the card.
        val baseWidth = maxOf(titleWidth, summaryWidth, extraWidth)

        // Description wraps to at most two lines within the width of the widest stats row.
        val descriptionLayout = if (!routeDescription.isNullOrBlank()) {
            StaticLayout.Builder
                .obtain(
                    routeDescription,
                    0,
                    routeDescription.length,
                    TextPaint(descPaint),
                    baseWidth.toInt()
                )
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false)
                .build()
        } else null

        // The widest actual wrapped line is used, since a StaticLayout reports only the wrap width
        // as its width; lines wrap at baseWidth, so this normally leaves contentWidth at the stats
        // width.
        val descMaxWidth = descriptionLayout?.let { layout ->
            (0 until layout.lineCount)
                .map { line -> layout.getLineWidth(line) }
                .maxOrNull() ?: 0f
        } ?: 0f
        val descHeight = descriptionLayout?.height ?: 0

        val contentWidth = maxOf(
            titleWidth,
            summaryWidth,
            extraWidth,
            descMaxWidth
        )
        // For example, a 600 px content width gives a 672 px card, with 36 px padding on each
        // side.
        val finalCardWidth = contentWidth + endingOverlayPadding * 2f

        val panelTop = 180f
        val headerLineY = panelTop + 48f
        // The card is centred horizontally; if it is wider than the canvas, x0 goes negative and
        // both edges are cut off.
        val x0 = (cw - finalCardWidth) / 2f
        val lineGap = 48f
        val descGap = 40f

        val titleY = headerLineY
        // descY is the top edge of the description block, because a StaticLayout draws from its
        // top rather than from a text baseline.
        val descY = titleY + 44f
        // Without a description, the baselines fall at 228, 280 and 328. With a description 90 px
        // tall, descY is 272, the summary falls at 272 + 90 + 40 = 402 and the extra row at 450.
        val distanceY = if (descriptionLayout != null) {
            descY + descHeight + descGap
        } else {
            headerLineY + 52f
        }
        val altitudeY = distanceY + lineGap

        // The 28 px margin leaves room below the last baseline. In the no-description case the
        // height is 328 − 180 + 28 = 176, so the card ends at 356.
        val panelHeight = altitudeY - panelTop + 28f
        val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(204, 0, 0, 0)
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(
            x0,
            panelTop,
            x0 + finalCardWidth,
            panelHeight + panelTop,
            endingOverlayCorner,
            endingOverlayCorner,
            panelPaint
        )

        val contentX = x0 + endingOverlayPadding
        canvas.drawText(title, contentX, titleY, titlePaint)
        if (descriptionLayout != null) {
            // save, translate and restore let the layout draw at contentX, descY without moving
            // the origin for the drawText calls that follow.
            canvas.save()
            canvas.translate(contentX, descY)
            descriptionLayout.draw(canvas)
            canvas.restore()
        }
        canvas.drawText(summary, contentX, distanceY, summaryPaint)
        canvas.drawText(extra, contentX, altitudeY, extraPaint)
    }

    // ── Private draw helpers ─────────────────────────────────────────────────────

    private fun drawDistanceBlock(
        canvas: Canvas,
        canvasWidth: Float,
        panelY: Float,
        distanceKm: Double,
        altitude: Double
    ) {
        // The distance is rounded to whole kilometres, so 12.6 is shown as "13".
        val distText = String.format("%.0f", distanceKm)
        val altText = String.format("海拔 %.0f m", altitude)

        val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(153, 0, 0, 0)
            style = Paint.Style.FILL
        }

        val distPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = distTextSize
            isFakeBoldText = true
        }

        val kmPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(204, 255, 255, 255)
            textSize = 16f
        }

        val altPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(204, 255, 255, 255)
            textSize = altTextSize
        }

        val distWidth = distPaint.measureText(distText)
        val unitWidth = kmPaint.measureText("km")
        // The 36 px extra width covers a 14 px left inset and a 6 px gap before "km", which leaves
        // 16 px on the right.
        val totalWidth = distWidth + unitWidth + 36f
        val startX = (canvasWidth - totalWidth) / 2f

        // The background runs from panelY − 55 to panelY + 35, a fixed 90 px height. Its width
        // comes only from the number and unit, not from the altitude text.
        canvas.drawRoundRect(
            startX,
            panelY - 55f,
            startX + totalWidth,
            panelY + 90f - 55f,
            PANEL_CORNER,
            PANEL_CORNER,
            panelPaint
        )

        val numX = startX + 14f
        // The number baseline sits 40 px below the panel top. The altitude baseline at panelY + 16
        // sits 19 px above the panel bottom.
        val numY = panelY - 15f

        canvas.drawText(distText, numX, numY, distPaint)
        canvas.drawText("km", numX + distWidth + 6f, numY, kmPaint)
        canvas.drawText(altText, numX, panelY + 16f, altPaint)
    }

    /**
     * Fractional seconds are truncated. Below a minute only seconds are shown; above that, seconds
     * are dropped, so 3725 gives h = 1, m = 2 and the text "1h2min".
     */
    private fun formatDuration(seconds: Double): String {
        val s = seconds.toInt()
        return when {
            s < 60 -> "${s}s"
            else -> {
                val h = s / 3600
                val m = (s % 3600) / 60
                if (h > 0) "${h}h${m}min" else "${m}min"
            }
        }
    }
}
