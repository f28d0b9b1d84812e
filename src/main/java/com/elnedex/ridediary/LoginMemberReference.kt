package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards email then password to loginMember; argument order must match.
 */
private class LoginMemberReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) {
        owner.loginMember(email, password)
    }
}
