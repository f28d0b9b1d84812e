package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards email, code, then password to resetMemberPassword in order.
 */
private class ResetMemberPasswordReference(private val owner: RideDiaryViewModel) : (String, String, String) -> Unit {
    override fun invoke(email: String, code: String, password: String) {
        owner.resetMemberPassword(email, code, password)
    }
}
