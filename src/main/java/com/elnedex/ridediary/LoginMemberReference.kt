package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards phone then password to loginMember; argument order must match.
 */
internal class LoginMemberReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(phone: String, password: String) {
        owner.loginMember(phone, password)
    }
}
