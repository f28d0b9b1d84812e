package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Result for an effect that registered nothing, so disposing has no work to do.
 */
private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to clean up
    }
}
