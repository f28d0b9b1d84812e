/*
 * Gives a disposable effect result whose disposal does nothing, for effects that need no cleanup.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposableResult : DisposableEffectResult {
    override fun dispose() { /* no-op */ }
}
