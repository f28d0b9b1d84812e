/*
 * Wraps startGuestMode as a no-argument callback the UI can hold and invoke.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class StartGuestModeReference(private val owner: RideDiaryViewModel) : () -> Unit {
    override fun invoke() {
        owner.startGuestMode()
    }
}
