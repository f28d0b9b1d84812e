/*
 * Holds two prebuilt contents for the POI map screen's buttons, a white back label and a white
 * location icon, each created once when the object loads so repeated uses share one lambda.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button contents used by the POI map screen. */
internal object POIMapScreenLambdas {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("返回", color = Color.White, fontSize = 14.sp)
    }

    /**
     * The icon is fixed at 18 dp and carries a content description for screen readers, since it
     * shows no text.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.MyLocation, contentDescription = "定位", modifier = Modifier.size(18.dp), tint = Color.White)
    }
}
