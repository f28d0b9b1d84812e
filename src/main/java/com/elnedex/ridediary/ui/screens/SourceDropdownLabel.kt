/*
 * Builds the source dropdown's button label by reading the selected source code from shared state
 * and mapping it to display text, followed by a down-arrow icon.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * 来源下拉的文字按钮内容：当前来源文本 + 下拉三角。
 */
@Composable
internal fun RowScope.SourceDropdownLabel(
    selectedSource: MutableState<String>,
) {
                    // Reading selectedSource.value here makes the label recompose when a menu item
                    // writes a new code; an unmapped code such as "abc" is shown as is.
                    Text(
                        sourceDisplayText(getSelectedSource(selectedSource)),
                        fontSize = 13.sp,
                    )
                    // A null contentDescription keeps the arrow out of accessibility
                    // announcements, since the text beside it already names the choice.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = appTextSecondary,
                    )
}

// Maps a track source code to its display label; unknown codes are returned unchanged.
fun sourceDisplayText(source: String): String =
    when (source) {
        "gpx_import" -> "GPX 文件导入"
        "self_recorded" -> "自己骑行记录"
        "other" -> "其他来源"
        else -> source
    }
