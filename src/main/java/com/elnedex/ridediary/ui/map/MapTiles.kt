package com.elnedex.ridediary.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

import com.elnedex.ridediary.map.TiandituImgLabelTileSource
import com.elnedex.ridediary.map.TiandituImgTileSource
import com.elnedex.ridediary.map.TiandituLabelTileSource
import com.elnedex.ridediary.map.TiandituVecTileSource
import com.elnedex.ridediary.model.TrackPoint

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay

/** osmdroid settings shared by every map: user agent and a tile cache in the app's cache folder. */
internal fun configureOsmdroid(ctx: Context) {
    Configuration.getInstance().load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    Configuration.getInstance().userAgentValue = ctx.packageName
    Configuration.getInstance().osmdroidTileCache = ctx.cacheDir.resolve("osmdroid_tiles")
}

/**
 * Puts the Tianditu base layer (imagery or vector) and its label layer on the map. The label
 * layer is the map's only TilesOverlay and sits below every other overlay. Without a key no tile
 * is downloaded.
 */
internal fun applyTiandituLayers(mapView: MapView, satellite: Boolean) {
    val ctx = mapView.context
    val key = MapLayerPrefs.tiandituKey(ctx)
    mapView.setTileSource(if (satellite) TiandituImgTileSource(key) else TiandituVecTileSource(key))
    mapView.overlays.removeAll { it is TilesOverlay }
    val labels = if (satellite) TiandituImgLabelTileSource(key) else TiandituLabelTileSource(key)
    val labelOverlay = TilesOverlay(MapTileProviderBasic(ctx, labels), ctx).apply {
        loadingBackgroundColor = Color.TRANSPARENT
        loadingLineColor = Color.TRANSPARENT
    }
    labelOverlay.setUseDataConnection(key.isNotBlank())
    mapView.overlays.add(0, labelOverlay)
    mapView.setUseDataConnection(key.isNotBlank())
}

/** Splits a track into the pieces recorded between pauses (a point with startsNewSegment starts a new one). */
internal fun buildSegments(points: List<TrackPoint>): List<List<TrackPoint>> {
    val segments = mutableListOf<MutableList<TrackPoint>>()
    points.forEach { point ->
        if (segments.isEmpty() || point.startsNewSegment) segments += mutableListOf(point) else segments.last() += point
    }
    return segments
}

/** A filled circle with a white ring, for route start and end points. */
internal fun circleMarkerDrawable(hex: String): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(Color.parseColor(hex))
    setStroke(4, Color.WHITE)
    setSize(28, 28)
}

/** A round badge with the marker's short label (an annotation number) in white. */
internal fun textMarkerDrawable(label: String, hex: String, density: Float): Drawable {
    val size = (26 * density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(hex) }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, fill)
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = size * 0.5f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    canvas.drawText(label, size / 2f, size / 2f - (text.descent() + text.ascent()) / 2f, text)
    return BitmapDrawable(null, bitmap).apply { setTargetDensity(bitmap.density); setBounds(0, 0, size, size) }
}

/**
 * Adds one marker per text marker. A tap opens its note in a text info window and closes the one
 * open before, which onOpened reports.
 */
internal fun addTextMarkers(
    mapView: MapView,
    markers: List<MapTextMarker>,
    onOpened: (Marker) -> Unit
): List<Marker> = markers.map { item ->
    Marker(mapView).apply {
        position = GeoPoint(item.latitude, item.longitude)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = textMarkerDrawable(item.label, item.colorHex, mapView.resources.displayMetrics.density)
        title = item.detailText ?: item.label
        infoWindow = RoutePreviewTextInfoWindow(infoTextView(mapView), mapView)
        setOnMarkerClickListener { marker, _ ->
            marker.showInfoWindow()
            onOpened(marker)
            true
        }
        mapView.overlays.add(this)
    }
}

/** The plain text view that the map info windows show a marker's title in. */
internal fun infoTextView(mapView: MapView): TextView = TextView(mapView.context).apply {
    setBackgroundColor(Color.argb(230, 17, 24, 39))
    setTextColor(Color.WHITE)
    textSize = 13f
    val pad = (8 * mapView.resources.displayMetrics.density).toInt()
    setPadding(pad, pad / 2, pad, pad / 2)
}
