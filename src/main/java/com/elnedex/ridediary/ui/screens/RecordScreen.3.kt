package com.elnedex.ridediary.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.components.Notice
import com.elnedex.ridediary.ui.components.RecordMiniStat
import com.elnedex.ridediary.ui.components.RecordMiniStatValueOnly
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.currentAltitudeText
import com.elnedex.ridediary.ui.utils.currentSpeedText
import com.elnedex.ridediary.ui.utils.formatDistance
import com.elnedex.ridediary.ui.utils.formatRecordingDuration

// Overlay panel of the recording screen: the metric cards in compact or full form, the start,
// pause, resume and stop buttons, and the permission hints with the "don't show again" warning.
@Composable
fun RecordOverlayPanel(
    track: LocalRideTrack?, isRecording: Boolean, isPaused: Boolean, hasPermission: Boolean, notice: String?,
    onRefreshLocation: () -> Unit, onRequestPermission: () -> Unit, onOpenSettings: () -> Unit,
    onStartRecording: () -> Unit, onPauseRecording: () -> Unit, onResumeRecording: () -> Unit, onStopRecording: () -> Unit,
    compact: Boolean, showDimmed: Boolean = false
) {
    // The compact layout stacks single-value rows and needs a wider gap. The full layout's framed
    // cards sit almost flush, with no gap when dimmed.
    val gap = if (compact) 6.dp else if (showDimmed) 0.dp else 1.dp
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        if (compact) {
            if (track == null) {
                Button(onClick = onStartRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                    RecordPanelContents.CompactStartLabel()
                }
            } else {
                // Resume shows whenever a track exists and is not actively recording, which covers
                // both paused and not recording.
                if (isRecording && !isPaused) {
                    Button(onClick = onPauseRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentWarning)) {
                        RecordPanelContents.CompactPauseLabel()
                    }
                } else {
                    Button(onClick = onResumeRecording, modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen)) {
                        RecordPanelContents.CompactResumeLabel()
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            RecordMiniStatValueOnly("速度", currentSpeedText(track))
            // A null track shows zero distance and zero time rather than leaving the rows empty.
            RecordMiniStatValueOnly("里程", formatDistance(track?.totalDistanceMeters ?: 0.0))
            RecordMiniStatValueOnly("用时", formatRecordingDuration(track?.durationSeconds ?: 0.0))
            RecordMiniStatValueOnly("海拔", currentAltitudeText(track))
        } else {
            // These values are computed once and shared by both rows. A null track shows 0 points.
            val s1 = currentSpeedText(track); val s2 = formatDistance(track?.totalDistanceMeters ?: 0.0); val s3 = formatRecordingDuration(track?.durationSeconds ?: 0.0)
            val s4 = currentAltitudeText(track); val s5 = (track?.pointCount ?: 0).toString()
            // Labels always show, but values appear only when showDimmed is true.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top, modifier = Modifier) { RecordMiniStat("速度", s1, showFrame = true, showLabel = true, showValue = showDimmed, modifier = Modifier.weight(1f)); RecordMiniStat("总里程", s2, showFrame = true, showLabel = true, showValue = showDimmed, modifier = Modifier.weight(1f)); RecordMiniStat("总用时", s3, showFrame = true, showLabel = true, showValue = showDimmed, modifier = Modifier.weight(1f)) }
            // The empty third slot keeps these two cards the same width as the three in the row
            // above.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top, modifier = Modifier) { RecordMiniStat("海拔", s4, showFrame = true, showLabel = true, showValue = showDimmed, modifier = Modifier.weight(1f)); RecordMiniStat("定位点", s5, showFrame = true, showLabel = true, showValue = showDimmed, modifier = Modifier.weight(1f)); Spacer(Modifier.weight(1f)) }
        }
        // Without permission, the full layout shows no start, pause or stop buttons, because they
        // sit in the else branch. The compact control button above is drawn regardless of
        // permission.
        if (!hasPermission) {
            Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), RoundedCornerShape(8.dp), CardDefaults.cardColors(containerColor = appSurface.copy(alpha = 0.7f))) {
                RecordPanelContents.PermissionHint()
            }
            Button(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan)) { RecordPanelContents.OpenSettingsLabel() }
            OutlinedButton(onClick = onRequestPermission, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp)) { RecordPanelContents.RequestPermissionLabel() }
        } else {
            val context = LocalContext.current
            val recordPrefs = context.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)
            // The flag is true when the warning is hidden. It is read from preferences once, when
            // this branch enters composition, and kept in memory after that.
            val showHideWarning = remember { mutableStateOf(recordPrefs.getBoolean("hide_old_device_recording_warning", false)) }
            val showDontShowAgain = remember { mutableStateOf(false) }
            if (!showHideWarning.value) {
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), RoundedCornerShape(8.dp), CardDefaults.cardColors(containerColor = appSurface.copy(alpha = 0.7f))) {
                    Column(Modifier.padding(10.dp)) {
                        Text("部分机型仅开「使用时允许」定位权限日常也能使用，但锁屏或切后台后（尤其同时运行导航软件时）记录大概率中断。请务必设为「始终允许」并关闭电池限制，两项缺一不可。详见「我的 → 权限设置指导」。", color = appTextSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                        // Ticking the box stores the choice and hides the warning for good
                        Row(Modifier.clickable {
                            // Ticking saves the choice and hides the card straight away, so the
                            // unticked state is never visible after a tick. This code only ever
                            // writes true, so the warning stays hidden on later visits.
                            showDontShowAgain.value = !showDontShowAgain.value
                            if (showDontShowAgain.value) {
                                // apply() writes in the background. The flag below hides the card
                                // in the same click instead of waiting for the write.
                                recordPrefs.edit().putBoolean("hide_old_device_recording_warning", true).apply()
                                showHideWarning.value = true
                            }
                        }, verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox handles its own taps, so it repeats the row's logic.
                            // Both paths must store the same key.
                            Checkbox(showDontShowAgain.value, { checked ->
                                showDontShowAgain.value = checked
                                if (checked) {
                                    recordPrefs.edit().putBoolean("hide_old_device_recording_warning", true).apply()
                                    showHideWarning.value = true
                                }
                            })
                            Text("我知道了，不用再提示了，先开始记录试一下。", color = appTextSecondary, fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            // 非紧凑模式：主按钮
            if (!compact) {
                // Stop appears only once a track exists. With no track, Start fills the whole row.
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
                    if (track == null) Button(onClick = onStartRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp)) { RecordPanelContents.StartLabel() }
                    else {
                        if (isRecording && !isPaused) Button(onClick = onPauseRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentWarning)) { RecordPanelContents.PauseLabel() }
                        else Button(onClick = onResumeRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen)) { RecordPanelContents.ResumeLabel() }
                        Button(onClick = onStopRecording, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp)) { RecordPanelContents.StopLabel() }
                    }
                }
            }
        }
        // The notice is drawn last in both layouts. A null notice adds nothing.
        notice?.let { Notice(it) }
    }
}
