/*
 * Shows one dropdown item per entry of DIRECTION_OPTIONS, and tapping an item records that entry's
 * code in the shared direction state and asks for the menu to close. It reads and writes only the
 * two MutableState objects it is given, so the caller sees the chosen direction through the same
 * state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DirectionMenuContent(
    private val direction: MutableState<String>,
    private val directionMenuExpanded: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each entry is split into a code, which is what gets stored, and a label, which is what
        // the user sees.
        DIRECTION_OPTIONS.forEach { (code, label) ->
            val onClick = remember(code) {
                {
                    // The lambda is remembered per code, so each item keeps the same click handler
                    // across recompositions instead of getting a new one each time.
                    direction.setDirection(code)
                    directionMenuExpanded.setDirectionMenuExpanded(false)
                }
            }
            DropdownMenuItem(
                text = { DirectionOptionLabel(label) },
                onClick = onClick,
            )
        }
    }
}
