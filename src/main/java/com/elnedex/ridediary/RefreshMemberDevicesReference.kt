/*
 * Wraps refreshMemberDevices as a no-argument callback that the UI can hold and invoke.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RefreshMemberDevicesReference(private val owner: RideDiaryViewModel) : () -> Unit {
    override fun invoke() {
        owner.refreshMemberDevices()
    }
}
