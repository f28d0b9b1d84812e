/*
 * Supplies fixed text for the recording panel's start, pause, resume and stop buttons in compact
 * and full sizes. It also supplies the hint shown when location permission is missing, together
 * with its settings and request button labels. Each function takes no arguments and only emits
 * Text with fixed styling.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

// Labels of the recording panel's buttons and its missing-permission hint. They capture nothing,
// so ComposableSingletonsRecordScreenKt holds them as shared blocks.
internal object RecordPanelContents {
    /**
     * The compact labels set 14sp; the full-size ones below keep the default size and only set
     * bold.
     */
    @Composable
    fun CompactStartLabel() = Text("开始", fontSize = 14.sp, fontWeight = FontWeight.Bold)

    @Composable
    fun CompactPauseLabel() = Text("暂停", fontSize = 14.sp, fontWeight = FontWeight.Bold)

    @Composable
    fun CompactResumeLabel() = Text("继续", fontSize = 14.sp, fontWeight = FontWeight.Bold)

    @Composable
    fun PermissionHint() {
        // The title and the explanation stack inside 10dp padding; the explanation's 18sp line
        // height spaces its wrapped lines.
        Column(Modifier.padding(10.dp)) {
            Text("需要定位权限", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("记录骑行轨迹需要定位权限，请授予定位权限或前往系统设置开启。", color = appTextSecondary, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }

    @Composable
    fun OpenSettingsLabel() = Text("打开系统设置")

    @Composable
    fun RequestPermissionLabel() = Text("授予定位权限")

    @Composable
    fun StartLabel() = Text("开始记录", fontWeight = FontWeight.Bold)

    @Composable
    fun PauseLabel() = Text("暂停", fontWeight = FontWeight.Bold)

    @Composable
    fun ResumeLabel() = Text("继续", fontWeight = FontWeight.Bold)

    @Composable
    fun StopLabel() = Text("结束", fontWeight = FontWeight.Bold)
}
