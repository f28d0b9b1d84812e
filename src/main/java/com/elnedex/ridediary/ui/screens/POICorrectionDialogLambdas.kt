/*
 * Holds five prebuilt composable contents for the correction dialog: four button labels taking a
 * RowScope receiver and one receiver-less hint text, each created once when the object first
 * loads.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appTextSecondary

/** Button and placeholder contents used by the POI correction dialog. */
internal object POICorrectionDialogLambdas {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("← 返回", color = appAccentCyan, fontSize = 15.sp)
    }

    /**
     * Has no RowScope receiver, so it fits slots typed as a plain composable; alpha 0.6 dims the
     * hint beyond normal secondary text.
     */
    val lambda2: @Composable () -> Unit = {
        Text("请描述具体错误信息，帮助管理员核实...", color = appTextSecondary.copy(alpha = 0.6f), fontSize = 14.sp)
    }

    /**
     * No colour is set, so the label takes the content colour of the button hosting it.
     */
    val lambda3: @Composable RowScope.() -> Unit = {
        Text("提交纠错", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    val lambda4: @Composable RowScope.() -> Unit = {
        Text("重新选择", color = appAccentCyan, fontSize = 13.sp)
    }

    /**
     * Red accent marks clearing as a removing action, unlike the cyan reselect label.
     */
    val lambda5: @Composable RowScope.() -> Unit = {
        Text("清除", color = appAccentRed, fontSize = 13.sp)
    }
}
