package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Forwards phone then password to registerMember; argument order must match.
 */
internal class RegisterMemberReference(private val owner: RideDiaryViewModel) : (String, String) -> Unit {
    override fun invoke(phone: String, password: String) {
        owner.registerMember(phone, password)
    }
}
