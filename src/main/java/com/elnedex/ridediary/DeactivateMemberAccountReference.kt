package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards phone then code to deactivateMemberAccount; argument order must match.
 */
internal class DeactivateMemberAccountReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(phone: String, code: String) {
        owner.deactivateMemberAccount(phone, code)
    }
}
