/*
 * createAndSetup must run first: it builds a map with a satellite base layer and a label overlay,
 * sizes it for low-RAM or normal capture and allocates a matching frame bitmap. updateCamera then
 * positions it for each frame and captureFrame draws it. After destroy, or if setup never
 * succeeded, updateCamera does nothing and captureFrame returns null.
 */
package com.elnedex.ridediary.ui.map.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.elnedex.ridediary.map.TiandituImgLabelTileSource
import com.elnedex.ridediary.map.TiandituImgTileSource
import com.elnedex.ridediary.ui.map.MapLayerPrefs
import com.elnedex.ridediary.ui.map.configureOsmdroid
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay

/**
 * An off-screen satellite MapView at capture size that the animation moves frame by frame and
 * draws into one reused bitmap. Every call must run on the main thread.
 */
class AnimationMapRenderer(private val context: Context) {
    private var mapView: MapView? = null
    private var frame: Bitmap? = null

    /**
     * Any exception during setup is returned as a failed Result instead of thrown.
     */
    fun createAndSetup(boundingBox: BoundingBox, zoom: Double, lat: Double, lon: Double): Result<Unit> = runCatching {
        val lowRam = AnimationConfig.isLowRamDevice(context)
        val width = if (lowRam) AnimationConfig.CAPTURE_WIDTH_LOW else AnimationConfig.CAPTURE_WIDTH
        val height = if (lowRam) AnimationConfig.CAPTURE_HEIGHT_LOW else AnimationConfig.CAPTURE_HEIGHT
        configureOsmdroid(context)
        val key = MapLayerPrefs.tiandituKey(context)
        val map = MapView(context).apply {
            setTileSource(TiandituImgTileSource(key))
            overlays.add(TilesOverlay(MapTileProviderBasic(context, TiandituImgLabelTileSource(key)), context).apply {
                // With a blank key neither layer fetches tiles over the network, so only tiles
                // already cached can show.
                setUseDataConnection(key.isNotBlank())
            })
            setUseDataConnection(key.isNotBlank())
            isTilesScaledToDpi = true
            // The view is never attached to a window, so it is measured and laid out by hand to
            // get the size it draws and projects at.
            measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            layout(0, 0, width, height)
            // Scrolling is limited to the route's box enlarged by a scale of 3.
            setScrollableAreaLimitDouble(boundingBox.increaseByScale(3f))
            controller.setZoom(zoom)
            controller.setCenter(GeoPoint(lat, lon))
        }
        mapView = map
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    fun updateCamera(lat: Double, lon: Double, zoom: Double, bearing: Double) {
        val map = mapView ?: return
        map.controller.setZoom(zoom)
        map.controller.setCenter(GeoPoint(lat, lon))
        // The bearing is negated so the map turns against the direction of travel.
        map.mapOrientation = (-bearing).toFloat()
    }

    /** The map as it is now; the same bitmap is drawn into for every frame. */
    fun captureFrame(): Bitmap? {
        val map = mapView ?: return null
        val bitmap = frame ?: return null
        // Each capture overwrites the previous frame, so a caller keeping frames must copy them
        // before the next call.
        map.draw(Canvas(bitmap))
        return bitmap
    }

    fun getMapView(): MapView? = mapView

    fun destroy() {
        mapView?.onDetach()
        mapView = null
        frame = null
    }
}
