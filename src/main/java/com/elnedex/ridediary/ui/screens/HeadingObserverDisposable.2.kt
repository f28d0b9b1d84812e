package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elnedex.ridediary.location.DeviceHeadingProvider

/**
 * Detaches the lifecycle observer and stops heading updates when the effect leaves composition.
 */
class HeadingObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val headingProvider: DeviceHeadingProvider,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        headingProvider.stop()
    }
}
