/*
 * Adapts requestMemberPasswordResetCode into a (String) -> Unit callback, passing the phone number
 * through as given.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RequestMemberPasswordResetCodeReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(phone: String) {
        owner.requestMemberPasswordResetCode(phone)
    }
}
