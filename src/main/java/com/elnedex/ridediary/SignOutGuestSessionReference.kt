/*
 * Wraps signOutGuestSession as a no-argument callback the UI can invoke.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SignOutGuestSessionReference(private val owner: RideDiaryViewModel) : () -> Unit {
    override fun invoke() {
        owner.signOutGuestSession()
    }
}
