package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards email then password to registerMember; argument order must match.
 */
private class RegisterMemberReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) {
        owner.registerMember(email, password)
    }
}
