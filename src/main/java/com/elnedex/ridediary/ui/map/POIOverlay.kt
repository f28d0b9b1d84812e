/*
 * Turns map points of interest into round bitmap markers and keeps an osmdroid MapView's marker
 * overlays in step with a POI list. addPoiMarkers reads each POI's type, camera restriction and
 * road level and asks poiMarkerIcon for an icon. It then creates, updates or removes Marker
 * objects through an id-to-marker map that the caller owns. poiMarkerIcon takes colour, alpha and
 * size from small helpers and paints a filled circle, a white border, a type glyph and an optional
 * arrow onto a canvas. It stores the result in a file-level cache, so equal inputs share one
 * drawable across all callers.
 */
package com.elnedex.ridediary.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.elnedex.ridediary.model.CameraSpecific
import com.elnedex.ridediary.model.MapPOI

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// --- Constants ---
private const val POI_BASE_SIZE_DP = 48
private const val POI_LARGE_SIZE_DP = 48
private const val POI_MEDIUM_SIZE_DP = 48
private const val BORDER_WIDTH_DP = 3

private val POI_COLOR_ALL_MOTO = Color.parseColor("#DC2626")
private val POI_COLOR_OUT_OF_TOWN = Color.parseColor("#7C3AED")
private val POI_COLOR_OTHER = Color.parseColor("#6B7280")
private val POI_COLOR_CHECKIN = Color.parseColor("#0891B2")
private val POI_COLOR_REST = Color.parseColor("#059669")
private val POI_COLOR_REPAIR = Color.parseColor("#D97706")
private val POI_COLOR_DANGER = Color.parseColor("#EAB308")

// --- Color mapping by POI type ---
private fun poiColor(poiType: String, restrictionType: String?): Int {
    // The colour of a camera depends on its restriction: all_moto and out_of_town_plate each have
    // their own colour. Any other or null restriction gets the same colour as an unknown POI type.
    return when (poiType) {
        "camera" -> when (restrictionType) {
            "all_moto" -> POI_COLOR_ALL_MOTO
            "out_of_town_plate" -> POI_COLOR_OUT_OF_TOWN
            else -> POI_COLOR_OTHER
        }
        "checkin_spot" -> POI_COLOR_CHECKIN
        "rest_station" -> POI_COLOR_REST
        "repair_shop" -> POI_COLOR_REPAIR
        "danger_zone" -> POI_COLOR_DANGER
        else -> POI_COLOR_OTHER
    }
}

// --- Circle size by verification count ---
private fun poiSizeDp(verificationCount: Int): Int =
    if (verificationCount == 0) POI_BASE_SIZE_DP
    else POI_BASE_SIZE_DP

// --- Alpha by verification count (soft color for 0 verifications) ---
private fun poiAlpha(verificationCount: Int): Int =
    if (verificationCount == 0) 204 else 255

// --- Icon bitmap cache ---
// 当 POI 的渲染相关属性（类型/限制/验证数/道路层级/屏幕密度）均不变时，
// 返回的是同一份 BitmapDrawable 实例。
private val iconCache = mutableMapOf<String, PoiMarkerIcon>()

/**
 * The key holds every input that changes the painted pixels. A null restriction or road level is
 * written as none, which gives the same key as the literal string none. Both render the same way,
 * because neither matches a camera subtype or elevated/tunnel.
 */
private fun iconCacheKey(poiType: String, restrictionType: String?, verificationCount: Int, roadLevel: String?, density: Float): String {
    // The raw float bits are compared exactly, so two densities that differ only in the last bits
    // get separate cache entries.
    return "$poiType|${restrictionType ?: "none"}|$verificationCount|${roadLevel ?: "none"}|${density.toRawBits()}"
}

// --- Icon drawing for each type ---

/** Camera: white horizontal prohibition bar */
private fun drawProhibitionBar(canvas: Canvas, cx: Float, cy: Float, size: Int, alpha: Int) {
    val s = size.toFloat()
    // For a 96 px icon the bar is about 40.3 by 13.4 px. A corner radius of half the height gives
    // it fully rounded ends.
    val barW = s * 0.42f
    val barH = s * 0.14f

    // White inner bar
    val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // Setting color on a Paint also resets its alpha, so alpha has to be assigned after color
        // or the fade is lost.
        this.alpha = alpha
    }
    canvas.drawRoundRect(
        cx - barW / 2, cy - barH / 2,
        cx + barW / 2, cy + barH / 2,
        barH / 2, barH / 2, barPaint
    )
}

/** `checkin_spot`: flag on pole */
private fun drawFlagIcon(canvas: Canvas, cx: Float, cy: Float, size: Int, alpha: Int) {
    val s = size.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        this.alpha = alpha
        style = Paint.Style.FILL
    }
    val poleH = s * 0.5f
    // The pole sits 0.1 of the size left of centre so that the flag to its right stays roughly
    // centred. At 96 px the flag tip reaches about cx + 22.6.
    val poleLeft = cx - s * 0.1f
    val poleW = s * 0.07f

    // Pole
    canvas.drawRoundRect(
        poleLeft - poleW / 2, cy - poleH / 2,
        poleLeft + poleW / 2, cy + poleH / 2,
        poleW / 2, poleW / 2, paint
    )

    // Flag triangle
    val flagTop = cy - poleH / 2
    val flagW = s * 0.3f
    val flagH = s * 0.2f
    val path = Path().apply {
        // The triangle starts at the pole's right edge and points right. Its tip is halfway down
        // the flag height.
        moveTo(poleLeft + poleW / 2, flagTop)
        lineTo(poleLeft + poleW / 2 + flagW, flagTop + flagH / 2)
        lineTo(poleLeft + poleW / 2, flagTop + flagH)
        close()
    }
    canvas.drawPath(path, paint)
}

/** `rest_station`: house shape via Path */
private fun drawHouseIcon(canvas: Canvas, cx: Float, cy: Float, size: Int, alpha: Int) {
    val s = size.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        this.alpha = alpha
        style = Paint.Style.FILL
    }
    val houseW = s * 0.6f
    val houseH = s * 0.44f
    val bodyH = s * 0.2f
    // The roof takes 0.24 of the size and the body 0.2. The body is 0.7 of the roof width, so the
    // roof overhangs it on each side.
    val roofH = houseH - bodyH
    val top = cy - houseH / 2

    // Roof triangle
    val path = Path().apply {
        moveTo(cx - houseW / 2, top + roofH)
        lineTo(cx, top)
        lineTo(cx + houseW / 2, top + roofH)
        close()
    }
    canvas.drawPath(path, paint)

    // Body rectangle
    val bodyLeft = cx - houseW * 0.35f
    val bodyRight = cx + houseW * 0.35f
    canvas.drawRect(bodyLeft, top + roofH, bodyRight, top + houseH, paint)
}

/** `repair_shop`: plus sign */
private fun drawCrossIcon(canvas: Canvas, cx: Float, cy: Float, size: Int, alpha: Int) {
    val s = size.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        this.alpha = alpha
        style = Paint.Style.FILL
    }
    // Each bar is 0.6 of the size long and 0.2 thick, because armW and armL are half-extents. A
    // corner radius of armW rounds the ends fully.
    val armW = s * 0.1f
    val armL = s * 0.3f

    canvas.drawRoundRect(
        cx - armL, cy - armW,
        cx + armL, cy + armW,
        armW, armW, paint
    )
    canvas.drawRoundRect(
        cx - armW, cy - armL,
        cx + armW, cy + armL,
        armW, armW, paint
    )
}

/** `danger_zone`: triangle warning sign */
private fun drawWarningIcon(canvas: Canvas, cx: Float, cy: Float, size: Int, alpha: Int) {
    val s = size.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        this.alpha = alpha
        // The stroke style draws only the outline of the triangle, unlike the other glyphs, which
        // are filled.
        style = Paint.Style.STROKE
        strokeWidth = s * 0.07f
        strokeJoin = Paint.Join.ROUND
    }
    val triW = s * 0.52f
    val triH = s * 0.36f
    val half = triW / 2
    // The triangle's centre is shifted slightly upward: 0.55 of its height lies above cy and 0.45
    // below.
    val top = cy - triH * 0.55f
    val bottom = cy + triH * 0.45f

    val path = Path().apply {
        moveTo(cx, top)
        lineTo(cx - half, bottom)
        lineTo(cx + half, bottom)
        close()
    }
    canvas.drawPath(path, paint)
}

// --- Create bitmap icon for a single POI ---
fun poiMarkerIcon(
    poiType: String,
    restrictionType: String?,
    verificationCount: Int,
    roadLevel: String?,
    density: Float,
): PoiMarkerIcon {
    val cacheKey = iconCacheKey(poiType, restrictionType, verificationCount, roadLevel, density)
    // On a hit, the caller gets the same PoiMarkerIcon and drawable instance that earlier markers
    // already use.
    iconCache[cacheKey]?.let { return it }

    val sizeDp = poiSizeDp(verificationCount)
    // toInt truncates. At density 2.75 the icon is 132 px and the border 8.25 becomes 8 px.
    val sizePx = (sizeDp * density).toInt()
    val borderWidPx = (BORDER_WIDTH_DP * density).toInt()
    val colorInt = poiColor(poiType, restrictionType)
    val alphaInt = poiAlpha(verificationCount)
    // Only cameras get the arrow. Other types ignore roadLevel except as part of the cache key.
    val showRoadMark = poiType == "camera" &&
        (roadLevel == "elevated" || roadLevel == "tunnel")

    val totalPx = sizePx

    val bitmap = Bitmap.createBitmap(totalPx, totalPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val halfPx = totalPx / 2f
    // At density 2 the bitmap is 96 px and the border 6 px, so halfPx is 48 and the border stroke
    // is centred on radius 42.
    val radiusPx = halfPx - borderWidPx

    // Draw colored circle
    val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorInt
        this.alpha = alphaInt
        style = Paint.Style.FILL
    }
    // The fill reaches radius 45, the outer edge of the 6 px stroke, which leaves no gap under the
    // border. The last 3 px to the bitmap edge stay transparent.
    canvas.drawCircle(halfPx, halfPx, radiusPx + borderWidPx / 2f, circlePaint)

    // Draw white border
    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = borderWidPx.toFloat()
        this.alpha = alphaInt
    }
    canvas.drawCircle(halfPx, halfPx, radiusPx, borderPaint)

    // Draw type-specific icon
    when (poiType) {
        "camera" -> drawProhibitionBar(canvas, halfPx, halfPx, totalPx, alphaInt)
        "checkin_spot" -> drawFlagIcon(canvas, halfPx, halfPx, totalPx, alphaInt)
        "rest_station" -> drawHouseIcon(canvas, halfPx, halfPx, totalPx, alphaInt)
        "repair_shop" -> drawCrossIcon(canvas, halfPx, halfPx, totalPx, alphaInt)
        "danger_zone" -> drawWarningIcon(canvas, halfPx, halfPx, totalPx, alphaInt)
        else -> drawProhibitionBar(canvas, halfPx, halfPx, totalPx, alphaInt)
    }

    // Draw ↑/↓ overlay for elevated/tunnel cameras
    if (showRoadMark) {
        val markChar = when (roadLevel) {
            "elevated" -> "↑"
            "tunnel" -> "↓"
            else -> "?"
        }
        // The arrow is drawn after the glyph, so it covers the bar. At 84% of the icon size it can
        // reach past the circle.
        val textSize = totalPx * 0.84f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textSize
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            this.alpha = alphaInt
        }
        // ascent is negative and descent positive, so their mean is the distance from the baseline
        // to the glyph's vertical centre. Subtracting it puts that centre on halfPx.
        val textOffset = (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(markChar, halfPx, halfPx - textOffset, textPaint)
    }

    val drawable = BitmapDrawable(bitmap).apply {
        // A marker draws its icon at the intrinsic size, which is the bitmap's pixel size only at
        // the bitmap's own density.
        setTargetDensity(bitmap.density)
        setBounds(0, 0, totalPx, totalPx)
    }

    // The anchor 0.5, 0.5 centres the icon on the geo point. Only a newly built icon is stored in
    // the cache.
    return PoiMarkerIcon(drawable, 0.5f, 0.5f).also { iconCache[cacheKey] = it }
}

/** Convenience: 不需要锚点时取 drawable 本身。 */
fun poiMarkerDrawable(
    poiType: String,
    restrictionType: String?,
    verificationCount: Int,
    roadLevel: String?,
    density: Float,
): Drawable = poiMarkerIcon(poiType, restrictionType, verificationCount, roadLevel, density).drawable

// --- Add POI markers to MapView ---
// 增量更新：移除已不存在的 marker、更新已有的、新增缺少的；
// 有 marker 被增删或位置变化时返回 true。
fun addPoiMarkers(
    mapView: MapView,
    pois: List<MapPOI>,
    density: Float,
    existingMarkers: MutableMap<String, Marker>,
    onMarkerClick: (MapPOI) -> Unit = {},
): Boolean {
    var changed = false
    // With an empty list, every existing marker is stale and removed. The result is true only if
    // there was at least one to remove.
    val newIds = pois.map { it.id }.toSet()
    (existingMarkers.keys - newIds).forEach { staleId ->
        existingMarkers.remove(staleId)?.let { mapView.overlays.remove(it) }
        changed = true
    }

    pois.forEach { poi ->
        val geoPoint = GeoPoint(poi.latitude, poi.longitude)
        // For non-camera POIs the cast yields null, and so do both values.
        val restrictionType = (poi.typeSpecific as? CameraSpecific)?.restrictionType
        val roadLevel = (poi.typeSpecific as? CameraSpecific)?.roadLevel
        val icon = poiMarkerIcon(poi.poiType, restrictionType, poi.verificationCount, roadLevel, density)

        // If an id appears twice in the list, the first entry creates the marker and the second
        // updates it, so the later entry's position and icon win.
        val existing = existingMarkers[poi.id]
        if (existing != null) {
            // The exact double comparison flags any movement, however small.
            val positionChanged = existing.position.latitude != geoPoint.latitude ||
                existing.position.longitude != geoPoint.longitude
            existing.position = geoPoint
            existing.icon = icon.drawable
            existing.setAnchor(icon.anchorU, icon.anchorV)
            // The click listener reads relatedObject at tap time, so refreshing it here hands the
            // newest MapPOI to the callback captured when the marker was created.
            existing.relatedObject = poi
            existing.infoWindow = null
            // An icon-only change, such as a new verification count, updates the marker but leaves
            // the result false.
            if (positionChanged) changed = true
        } else {
            val marker = Marker(mapView).apply {
                position = geoPoint
                setAnchor(icon.anchorU, icon.anchorV)
                this.icon = icon.drawable
                relatedObject = poi
                setOnMarkerClickListener { m, _ ->
                    (m.relatedObject as? MapPOI)?.let(onMarkerClick)
                    // Returning true marks the tap as handled, so the marker's default click
                    // behaviour does not run.
                    true
                }
            }
            // New markers go to the end of the overlay list and are drawn after the overlays
            // already there.
            mapView.overlays.add(marker)
            existingMarkers[poi.id] = marker
            changed = true
        }
    }

    return changed
}
