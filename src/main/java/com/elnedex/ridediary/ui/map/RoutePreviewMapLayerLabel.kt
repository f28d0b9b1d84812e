/*
 * Row-scoped composable content that shows white 12 sp text. It picks one of two strings from
 * MapLayerPrefs.useSatellite, so the text flips when that value changes.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val RoutePreviewMapLayerLabel: @Composable RowScope.() -> Unit = {
    // The label names the layer the button switches to
    Text(
        if (MapLayerPrefs.useSatellite.value) "矢量" else "卫星",
        fontSize = 12.sp,
        color = androidx.compose.ui.graphics.Color.White
    )
}
