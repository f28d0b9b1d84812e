package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards code then reason to deactivateMemberAccount; argument order must match.
 */
private class DeactivateMemberAccountReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(code: String, reason: String) {
        owner.deactivateMemberAccount(code, reason)
    }
}
