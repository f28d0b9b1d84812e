/*
 * Draws the small accent-blue text of a downloads collapse toggle inside a RowScope.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.theme.appAccentBlue

class DownloadsToggleLabel(
    private val downloadsCollapsed: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // The arrow points down while collapsed and up while expanded.
        Text(
            text = if (downloadsCollapsed) "展开下载▼" else "折叠下载▲",
            color = appAccentBlue,
            fontSize = 12.sp
        )
    }
}
