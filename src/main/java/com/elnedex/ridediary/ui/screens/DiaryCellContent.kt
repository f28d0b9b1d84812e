/*
 * Draws the day cells of a lazy calendar grid, where the grid calls the item lambda from
 * DiaryScreenCalendarCell with each index and that lambda hands the index to DiaryCellContent. A
 * null cell becomes a blank 32 dp spacer, and a date string becomes a tappable column with a round
 * day badge and a small ride dot. The selected date is held in one shared MutableState, so a tap
 * writes to it and every cell that reads it recomposes with the new highlight.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appTextPrimary

/**
 * The grid's item content: each cell index is drawn by [DiaryCellContent].
 */
internal fun DiaryScreenCalendarCell(
    cells: List<String?>,
    rideMarkedDays: List<String>,
    selectedDate: MutableState<String?>,
): @Composable LazyGridItemScope.(Int) -> Unit {
    // One instance is built per call and captured by the returned lambda, so every index shares
    // the same lists and selection state.
    val cellContent = DiaryCellContent(cells, rideMarkedDays, selectedDate)
    // The lambda's receiver is the grid's item scope, and it is passed on explicitly because the
    // class takes the scope as an ordinary parameter.
    return { index -> cellContent(this, index) }
}

internal class DiaryCellContent(
    private val cells: List<String?>,
    private val rideMarkedDays: List<String>,
    private val selectedDate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within cells, or the list lookup throws.
        val cell = cells[index]
        if (cell == null) {
            // Empty grid slot without a date
            Box(modifier = Modifier.height(32.dp))
            // Returning early keeps the date layout, including the substring call, away from null
            // slots.
            return
        }

        // This is a linear scan with exact string equality, so a day counts as ridden only if its
        // string matches an entry character for character.
        val hasRide = rideMarkedDays.contains(cell)
        // Selection is also plain string equality, so the stored selected value must use the same
        // format as the cell strings.
        val selected = selectedDate.value == cell
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = {
                        // Tapping the selected day clears the selection
                        selectedDate.value = if (selected) null else cell
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 999 dp corner radius is more than half of 30 dp, so the badge is drawn as a
            // circle.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(
                        color = if (selected) appAccentCyan else appSurfaceAlt,
                        shape = RoundedCornerShape(999.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // This shows the characters at indices 8 and 9, which is the day number if the
                // string is laid out as four-digit year, month and day with dashes; strings
                // shorter than 10 characters throw.
                Text(
                    text = cell.substring(8, 10),
                    color = if (selected) appBackground else appTextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The dot is always laid out and is only transparent when there is no ride, so every
            // date cell keeps the same height.
            Box(
                modifier = Modifier
                    .size(5.dp)
                    .background(
                        color = if (hasRide) appAccentWarning else Color.Transparent,
                        shape = RoundedCornerShape(999.dp),
                    ),
            )
        }
    }
}
