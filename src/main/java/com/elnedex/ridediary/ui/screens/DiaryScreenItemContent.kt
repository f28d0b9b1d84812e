/*
 * Draws the diary's header row inside a lazy list item. DiaryTopCard turns its two callbacks into
 * boolean states and at once invokes a new DiaryScreenItemContent with its own item scope. That
 * class places three labels across a full-width Box and, when a side label is tapped, writes true
 * into the matching state. The callbacks are reached only through those states, so whether a tap
 * opens the calendar or import flow depends on how CallbackState acts on that write.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary

/**
 * The diary's header row: calendar, title and import.
 */
@Composable
internal fun LazyItemScope.DiaryTopCard(
    onOpenCalendar: () -> Unit,
    onOpenImport: () -> Unit
) {
    // Each state starts false, and its lambda calls the callback only when handed true, never on
    // false. The trailing (this) runs the new object's operator invoke with the current item
    // scope.
    DiaryScreenItemContent(
        showsCalendarDialog = CallbackState(false) { shows -> if (shows) onOpenCalendar() },
        showImportIntro = CallbackState(false) { shows -> if (shows) onOpenImport() }
    )(this)
}

/**
 * Neither flag is set back to false in this class, so after a tap it stays true until something
 * else resets it.
 */
internal class DiaryScreenItemContent(
    private val showsCalendarDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showImportIntro: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope) {
        // In each side label, clickable comes before background and padding, so the tap target
        // covers the whole padded pill. The 999.dp corner radius exceeds the label's height, which
        // gives fully rounded ends. The centred title has no click handler.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
            content = {
                Text(
                    text = "日历",
                    color = appAccentBlue,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.CenterStart)
                        .clickable { showsCalendarDialog.value = true }
                        .background(appSurfaceElevated, RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                )
                Text(
                    text = "本地路线",
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.align(androidx.compose.ui.Alignment.Center)
                )
                Text(
                    text = "导入",
                    color = appAccentBlue,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.CenterEnd)
                        .clickable { showImportIntro.value = true }
                        .background(appSurfaceElevated, RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                )
            }
        )
    }
}
