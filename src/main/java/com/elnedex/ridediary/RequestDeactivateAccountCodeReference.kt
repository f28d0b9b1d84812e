/*
 * Lets the UI pass requestDeactivateAccountCode as a callback; the phone number is forwarded
 * unchanged.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RequestDeactivateAccountCodeReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(phone: String) {
        owner.requestDeactivateAccountCode(phone)
    }
}
