/*
 * Draws the fixed power-use note of the record-permission guide page: a heading and three short
 * paragraphs, with no state or callbacks. Changing the note means editing the inline Chinese
 * strings. Its own 14dp-padded Column sits inside whatever padding the caller's container already
 * adds.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Content is a member extension on ColumnScope, so it can be called only where this object and a
 * column scope are both receivers, as in with(MineBatteryNoteCard) { Content() } inside an
 * AppCard.
 */
internal object MineBatteryNoteCard {
    /**
     * 耗電についての説明カードの内容。
     */
    @Composable
    fun ColumnScope.Content() {
                        // Padding and spacing (14dp, 8dp) match the permission card so both cards
                        // look alike. The ColumnScope receiver only ties this to a column caller.
                        Column(
                            modifier = Modifier
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The heading is 14 sp ExtraBold in the primary color; the body lines
                            // below use 12 sp in the secondary color.
                            Text(
                                "关于耗电",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = appTextPrimary,
                            )
                            // States the sampling rate during recording, about one fix every 3
                            // seconds, and says its power cost is far below that of the lit screen
                            // and map rendering.
                            Text(
                                "记录时约每 3 秒采集一次定位坐标，实际耗电极低，远小于屏幕亮屏和地图渲染的功耗。",
                                fontSize = 12.sp,
                                color = appTextSecondary,
                            )
                            // These lines support the battery step in the permission card.
                            // Interruptions come from the system freezing the app, not from power
                            // use, so users should not read the exemption as extra drain.
                            Text(
                                "骑行记录中断的真正原因不是耗电，而是手机系统的省电策略将摩托路线宝判定为「后台应用」并强制冻结，导致 App 无法获取定位坐标。",
                                fontSize = 12.sp,
                                color = appTextSecondary,
                            )
                            // The last line presents lifting battery optimization as keeping
                            // location from being frozen, not as allowing more power use.
                            Text(
                                "因此，关闭电池优化限制不是为了「允许 App 多耗电」，而是为了「防止系统误判并冻结 App 的定位能力」。",
                                fontSize = 12.sp,
                                color = appTextSecondary,
                            )
                        }
    }
}
