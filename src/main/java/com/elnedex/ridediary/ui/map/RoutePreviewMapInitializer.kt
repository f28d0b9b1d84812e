/*
 * A second (Context) -> MapView? function, this one delegating to initRoutePreviewMap with display
 * options, callbacks, route points, segments and shared state holders. Here points and segments
 * are untyped lists. Both the appContext captured at construction and the ctx given at invocation
 * are passed, with ctx last.
 */
package com.elnedex.ridediary.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class RoutePreviewMapInitializer(
    val onSelect: (Int) -> Unit,
    val showStart: Boolean,
    val showEnd: Boolean,
    val points: List<*>,
    val isDark: Boolean,
    val title: String,
    val showCompass: Boolean,
    val onSingleTap: () -> Unit,
    val onMapLongPress: (Double, Double) -> Unit,
    val segments: List<*>,
    val mapViewRef: MutableState<MapView?>,
    val isRecording: Boolean,
    val selectedIndex: Int,
    val openInfoWindowRef: MutableState<Marker?>,
    val currentOnSingleTap: MutableState<(() -> Unit)?>,
    val currentOnMapLongPress: MutableState<((Double, Double) -> Unit)?>,
    val appContext: Context,
    val drawnPoints: MutableState<List<GeoPoint>>,
    val lastSelectedIndex: MutableState<Int?>
) : (Context) -> MapView? {
    /**
     * Creates nothing itself; whatever initRoutePreviewMap returns, including null, is the result.
     */
    override fun invoke(ctx: Context): MapView? =
        initRoutePreviewMap(
            onSelect, showStart, showEnd, points, isDark, title, showCompass, onSingleTap, onMapLongPress,
            segments, mapViewRef, isRecording, selectedIndex, openInfoWindowRef, currentOnSingleTap,
            currentOnMapLongPress, appContext, drawnPoints, lastSelectedIndex, ctx
        )
}
