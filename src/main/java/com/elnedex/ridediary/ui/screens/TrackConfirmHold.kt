/*
 * Watches raw pointer events and keeps the time the current press began, resetting it to 0 on
 * release. While a press is held, the hold length is the current time minus the stored value.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.trackConfirmHold(
    confirmHoldStartMs: MutableState<Long>,
) {
    awaitPointerEventScope {
        // Loops until the pointer input coroutine is cancelled; move and other event types leave
        // the value unchanged.
        while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
                PointerEventType.Press -> {
                    confirmHoldStartMs.value = System.currentTimeMillis()
                }
                PointerEventType.Release -> {
                    confirmHoldStartMs.value = 0L
                }
                else -> {}
            }
        }
    }
}
