package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards phone, code, then password to resetMemberPassword in order.
 */
internal class ResetMemberPasswordReference(private val owner: RideDiaryViewModel) : (String, String, String) -> Unit {
    override fun invoke(phone: String, code: String, password: String) {
        owner.resetMemberPassword(phone, code, password)
    }
}
