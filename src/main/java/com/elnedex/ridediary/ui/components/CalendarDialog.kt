/*
 * Shows a dialog with one month laid out as a seven-column calendar. Dates listed in
 * rideMarkedDays get a dot, and the user can pick or clear a single date. The displayed month is
 * local state that starts at the current month and moves with the previous and next controls. The
 * ride dates and the selected date both come from the caller. A tap only reports a change through
 * onDateSelected, so the caller must pass the new value back as selectedDate before the highlight
 * moves. All date matching compares yyyy-MM-dd strings produced by LocalDate.toString.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import java.time.YearMonth

/** 骑行日历弹窗，标记有骑行记录的日期并支持单日筛选。 */
@Composable
fun RideCalendarDialog(
    rideMarkedDays: List<String>,
    selectedDate: String?,
    onDateSelected: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // This state is kept only with remember, so it goes back to the current month each time the
    // dialog re-enters composition. It does not follow selectedDate, so a selected date in another
    // month is not scrolled into view.
    var displayedMonth by remember { mutableStateOf(YearMonth.now()) }

    // Turning off the platform default width lets the Surface's fillMaxWidth reach the screen
    // edges, minus its 16dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = appSurface,
            shadowElevation = 10.dp,
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("骑行日历", color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "${displayedMonth.year}年${displayedMonth.monthValue}月",
                        color = appTextPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // YearMonth arithmetic crosses year boundaries, so January 2024 minus one
                    // month is December 2023. Because displayedMonth is state, the header and grid
                    // recompose with the new month.
                    Text("上月", color = appAccentCyan, modifier = Modifier.clickable { displayedMonth = displayedMonth.minusMonths(1) })
                    Spacer(Modifier.width(10.dp))
                    Text("下月", color = appAccentCyan, modifier = Modifier.clickable { displayedMonth = displayedMonth.plusMonths(1) })
                    Spacer(Modifier.weight(1f))
                    Text("关闭", color = appAccentCyan, modifier = Modifier.clickable { onDismiss() })
                }

                // With no marked days, this message replaces the weekday header, the grid and the
                // filter line, so an existing selectedDate is not shown here either.
                if (rideMarkedDays.isEmpty()) {
                    Text("当前没有可显示的骑行日期。", color = appTextSecondary, fontSize = 13.sp)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // These labels must start with Sunday to line up with leadingSlots, which
                        // treats Sunday as column zero.
                        listOf("日", "一", "二", "三", "四", "五", "六").forEach { day ->
                            Text(
                                day,
                                modifier = Modifier.weight(1f),
                                color = Color(0xFF9E968B),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    // 周日为第一列：周一..周日 (1..7) 取模后得到月初前的空格数
                    val leadingSlots = displayedMonth.atDay(1).dayOfWeek.value % 7
                    // Blank cells come first, then one ISO date string for each day of the month.
                    // For March 2024, the 1st is a Friday (value 5), so the list gets 5 nulls and
                    // then 31 dates, 36 cells in total. A month that starts on Sunday gives 7 % 7
                    // = 0, so it has no leading blanks.
                    val calendarDays = buildList<String?> {
                        repeat(leadingSlots) { add(null) }
                        repeat(displayedMonth.lengthOfMonth()) { index ->
                            add(displayedMonth.atDay(index + 1).toString())
                        }
                    }

                    // With seven fixed columns, cell index i lands in column i % 7. The null
                    // prefix is what shifts day 1 under its correct weekday.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(7),
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        items(calendarDays.size) { index ->
                            val day = calendarDays[index]
                            if (day == null) {
                                // A blank cell has no click handler and draws nothing. Its row
                                // still takes its height from the taller date cells beside it.
                                Box(modifier = Modifier.height(32.dp))
                            } else {
                                // This is an exact string match, so marked days must use the same
                                // zero-padded yyyy-MM-dd form as LocalDate.toString. The list is
                                // scanned once for every date cell.
                                val hasRide = rideMarkedDays.contains(day)
                                // Because equality is checked against a single string, at most one
                                // cell can be highlighted.
                                val isSelected = selectedDate == day

                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // 再次点击已选日期取消筛选
                                            onDateSelected(
                                                if (isSelected) null else day,
                                            )
                                        },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    // A 999dp corner radius is clamped to half the box size, so
                                    // the 30dp background draws as a circle.
                                    Box(
                                        modifier = Modifier
                                            .size(30.dp)
                                            .background(
                                                if (isSelected) appAccentCyan else appSurfaceAlt,
                                                RoundedCornerShape(999.dp),
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Characters 8 to 10 of yyyy-MM-dd are the day digits, so
                                        // "2024-03-05" shows "05". This offset holds only for
                                        // four-digit years.
                                        Text(
                                            day.substring(8, 10),
                                            color = if (isSelected) appBackground else appTextPrimary,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }

                                    // The dot is always laid out, just transparent when there is
                                    // no ride, so every date cell keeps the same height.
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .background(
                                                if (hasRide) appAccentWarning else Color.Transparent,
                                                RoundedCornerShape(999.dp),
                                            ),
                                    )
                                }
                            }
                        }
                    }

                    // This line appears even when the selected date lies outside the displayed
                    // month. Tapping it clears the filter the same way as tapping the selected day
                    // again.
                    if (selectedDate != null) {
                        Text(
                            "已筛选：$selectedDate",
                            color = appTextSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { onDateSelected(null) },
                        )
                    }
                }
            }
        }
    }
}
