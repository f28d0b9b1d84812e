/*
 * Lets the UI pass revokeMemberDevice as a callback that takes the device id to revoke.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RevokeMemberDeviceReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(deviceId: String) {
        owner.revokeMemberDevice(deviceId)
    }
}
