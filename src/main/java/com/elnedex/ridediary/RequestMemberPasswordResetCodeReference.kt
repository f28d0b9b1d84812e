package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Lets the UI pass requestMemberPasswordResetCode as a one-argument callback.
 */
private class RequestMemberPasswordResetCodeReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(email: String) {
        owner.requestMemberPasswordResetCode(email)
    }
}
