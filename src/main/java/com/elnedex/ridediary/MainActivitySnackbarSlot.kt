/*
 * Holds a SnackbarHostState so that its Content composable can render a SnackbarHost tied to that
 * state wherever the slot is placed.
 */
package com.elnedex.ridediary

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class MainActivitySnackbarSlot(
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    fun Content() {
        SnackbarHost(hostState = snackbarHostState)
    }
}
