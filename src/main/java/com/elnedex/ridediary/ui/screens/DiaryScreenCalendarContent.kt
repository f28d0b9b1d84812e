/*
 * Renders a month calendar of ride days for the diary screen and sends every interaction back to
 * the caller through callbacks. CalendarTermsContent wraps its plain values and callbacks in
 * CallbackState objects and hands them to DiaryScreenCalendarContent. DiaryScreenCalendarContent
 * reads and writes those states directly, so month navigation, closing and clearing the filter all
 * work by assigning to them. The grid cells are drawn by DiaryScreenCalendarCell, which receives
 * the padded day list, the ride days and the selection state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import java.time.YearMonth

/**
 * The ride calendar of the diary screen. The caller owns the values: a date tapped, a month change
 * and closing go out through the callbacks.
 */
@Composable
internal fun CalendarTermsContent(
    availableDates: List<String>,
    selectedDate: String?,
    displayedMonth: YearMonth,
    onDateSelected: (String?) -> Unit,
    onMonthChange: (YearMonth) -> Unit,
    onDismiss: () -> Unit
) {
    // A new instance is built on every recomposition and invoked at once, so it keeps no state of
    // its own between frames. The dialog flag starts as true, and its lambda calls onDismiss only
    // when it is given false.
    DiaryScreenCalendarContent(
        rideMarkedDays = availableDates,
        selectedDate = CallbackState(selectedDate, onDateSelected),
        displayedMonth = CallbackState(displayedMonth, onMonthChange),
        showsCalendarDialog = CallbackState(true) { shows -> if (!shows) onDismiss() }
    )()
}

/**
 * Takes its inputs as MutableState so the drawing code can assign to them. Whether a write reaches
 * the caller depends on the state object passed in.
 */
private class DiaryScreenCalendarContent(
    private val rideMarkedDays: List<String>,
    private val selectedDate: MutableState<String?>,
    private val displayedMonth: MutableState<YearMonth>,
    private val showsCalendarDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(appCardPadding),
            verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "骑行日历",
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(modifier = Modifier.weight(1f))
                // Shows the year and month number of displayedMonth, so it follows every write
                // made by the month links below.
                Text(
                    text = "${displayedMonth.value.year}年${displayedMonth.value.monthValue}月",
                    color = appTextPrimary,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // YearMonth arithmetic rolls over year boundaries, so stepping back from January
                // gives December of the previous year, and stepping forward from December gives
                // January.
                Text(
                    text = "上月",
                    color = appAccentCyan,
                    modifier = Modifier.clickable { displayedMonth.value = displayedMonth.value.minusMonths(1) }
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "下月",
                    color = appAccentCyan,
                    modifier = Modifier.clickable { displayedMonth.value = displayedMonth.value.plusMonths(1) }
                )
                Spacer(modifier = Modifier.weight(1f))
                // Closing only writes false to the dialog flag. For CalendarTermsContent, that
                // flag's lambda is what turns the write into onDismiss.
                Text(
                    text = "关闭",
                    color = appAccentCyan,
                    modifier = Modifier.clickable { showsCalendarDialog.value = false }
                )
            }
            // When there are no ride dates at all, the weekday header and the grid are skipped,
            // but the month links above still work.
            if (rideMarkedDays.isEmpty()) {
                Text(
                    text = "当前没有可显示的骑行日期。",
                    color = appTextSecondary,
                    fontSize = 13.sp
                )
            } else {
                val weekDays = listOf("日", "一", "二", "三", "四", "五", "六")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    weekDays.forEach { dayName ->
                        Text(
                            text = dayName,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF9E968B),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // Weeks start on Sunday: Sunday (7) maps to column 0
                val firstDayOffset = displayedMonth.value.atDay(1).dayOfWeek.value % 7
                // Leading nulls pad the first week, followed by one LocalDate.toString() string in
                // ISO year-month-day form for each day. Example: a 30-day month whose 1st is a
                // Wednesday (dayOfWeek 3) gets 3 nulls plus 30 dates, which is 33 cells in five
                // rows of seven. The last row is not padded.
                val calendarDays = mutableListOf<String?>()
                repeat(firstDayOffset) { calendarDays.add(null) }
                repeat(displayedMonth.value.lengthOfMonth()) { calendarDays.add(displayedMonth.value.atDay(it + 1).toString()) }
                // The seven fixed columns line up with the seven weekday labels above, so the
                // offset places day 1 under its heading.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(7),
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(
                        count = calendarDays.size,
                        itemContent = DiaryScreenCalendarCell(calendarDays, rideMarkedDays, selectedDate)
                    )
                }
                // Appears only while a date is selected. Tapping it writes null to the selection
                // state, which clears the filter.
                if (selectedDate.value != null) {
                    Text(
                        text = "已筛选：${selectedDate.value}",
                        color = appTextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { selectedDate.value = null }
                    )
                }
            }
        }
    }
}
