/*
 * Holds two prebuilt composable button labels for the coordinate picker; as object fields each is
 * created once, on first use of the object, and can be reused rather than rebuilt.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appTextSecondary

/** Button contents used by the POI correction coordinate picker. */
internal object POICorrectionCoordinatePickerLambdas {
    /**
     * Secondary text colour keeps the cancel label less prominent than the confirm label.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("取消", color = appTextSecondary, fontSize = 15.sp)
    }

    /**
     * White bold text for confirming the location; contrast depends on the button background
     * behind it.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Text("确认此位置", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
