package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards phone then code to loginMemberWithVerificationCode, order preserved.
 */
internal class LoginMemberWithVerificationCodeReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(phone: String, code: String) {
        owner.loginMemberWithVerificationCode(phone, code)
    }
}
