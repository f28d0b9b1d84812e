/*
 * Info window that shows a marker's title in one TextView.
 */
package com.elnedex.ridediary.ui.map

import android.widget.TextView

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

internal class RouteFollowInfoWindow(
    view: TextView,
    mapView: MapView
) : InfoWindow(view, mapView) {
    /**
     * A null item, a non-Marker item or a marker with no title sets the text to null.
     */
    override fun onOpen(item: Any?) {
        (mView as? TextView)?.text = (item as? Marker)?.title
    }

    /**
     * Nothing to release on close; the view is only updated on open.
     */
    override fun onClose() = Unit
}
