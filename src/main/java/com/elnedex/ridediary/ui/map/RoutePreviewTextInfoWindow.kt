/*
 * An info window backed by a TextView: opening it shows the marker's title as the text, and
 * closing it does nothing.
 */
package com.elnedex.ridediary.ui.map

import android.widget.TextView

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class RoutePreviewTextInfoWindow : org.osmdroid.views.overlay.infowindow.InfoWindow {
    internal constructor(
        view: TextView,
        mapView: MapView
    ) : super(view, mapView)

    override fun onClose() {
    }

    override fun onOpen(item: Any?) {
        // An item that is not a Marker sets the text to null.
        mView.let { if (it is TextView) it.text = (item as? Marker)?.title }
    }
}
