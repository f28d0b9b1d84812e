/*
 * Cleanup for a Compose disposable effect that added a lifecycle observer and started a heading
 * provider.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elnedex.ridediary.location.DeviceHeadingProvider

/**
 * 移除生命周期观察者并停止 [DeviceHeadingProvider]。
 */
private class HeadingObserverDisposable(
    private val recordLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val headingProvider: DeviceHeadingProvider,
) : DisposableEffectResult {
    /**
     * Removes the observer and then stops the provider, undoing both setups when the effect is
     * disposed.
     */
    override fun dispose() {
        recordLifecycleOwner.lifecycle.removeObserver(observer)
        headingProvider.stop()
    }
}
