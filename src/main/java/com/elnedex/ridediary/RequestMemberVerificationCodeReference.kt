/*
 * Forwards the phone number to requestMemberVerificationCode so the UI can hold it as a callback.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RequestMemberVerificationCodeReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(phone: String) {
        owner.requestMemberVerificationCode(phone)
    }
}
