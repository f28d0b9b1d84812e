/*
 * Clears a shared toast message after a fixed delay; the caller runs clear in a coroutine, which
 * suspends and then writes null.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

class AutoUploadToastClearer(
    private val autoUploadToast: MutableState<String?>
) {
    // Hides the auto-upload toast after two seconds.
    suspend fun clear() {
        delay(2000)
        // The write is unconditional, so any message set during the wait is cleared too.
        setAutoUploadToast(autoUploadToast, null)
    }
}

private fun setAutoUploadToast(autoUploadToast: MutableState<String?>, value: String?) {
    autoUploadToast.value = value
}
