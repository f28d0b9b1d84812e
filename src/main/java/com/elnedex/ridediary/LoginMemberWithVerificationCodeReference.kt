package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards email then code to loginMemberWithVerificationCode, order preserved.
 */
private class LoginMemberWithVerificationCodeReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(email: String, code: String) {
        owner.loginMemberWithVerificationCode(email, code)
    }
}
