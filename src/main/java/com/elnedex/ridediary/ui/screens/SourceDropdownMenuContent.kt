/*
 * Fills the source dropdown with three fixed choices; each click writes its source code into the
 * caller's selectedSource state and then closes the menu through the expanded state. Reads and
 * writes go through small helpers, so the label and the menu share one MutableState that the
 * caller owns.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SourceDropdownMenuContent(
    selectedSource: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
                    DropdownMenuItem(
                        text = { Text("自研") },
                        onClick = {
                            setSelectedSource(selectedSource, "self_recorded")
                            SyncMetadataCardActions.setExpanded(expanded, false)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("GPX导入") },
                        onClick = {
                            setSelectedSource(selectedSource, "gpx_import")
                            SyncMetadataCardActions.setExpanded(expanded, false)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("其他") },
                        onClick = {
                            setSelectedSource(selectedSource, "other")
                            SyncMetadataCardActions.setExpanded(expanded, false)
                        },
                    )
}

/**
 * A plain accessor over the shared state; a composable that calls it reads the value, so it is
 * recomposed when a menu click changes the code.
 */
internal fun getSelectedSource(selectedSource: MutableState<String>): String = selectedSource.value

internal fun setSelectedSource(selectedSource: MutableState<String>, source: String) {
    selectedSource.value = source
}

/**
 * Holds state helpers for the card; setExpanded writes straight into the caller-owned
 * MutableState, so the menu's open flag lives outside this object.
 */
internal object SyncMetadataCardActions {
    // Opens or closes the menu held by the caller's state.
    fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) {
        expanded.value = value
    }
}
