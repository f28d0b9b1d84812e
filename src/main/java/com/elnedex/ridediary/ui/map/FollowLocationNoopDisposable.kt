/*
 * Effect cleanup that releases nothing; dispose returns immediately.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.runtime.DisposableEffectResult

internal class FollowLocationNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
