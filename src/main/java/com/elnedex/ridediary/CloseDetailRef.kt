/*
 * Calls closeDetail on the receiver, cast to RideDiaryViewModel at each invoke.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class CloseDetailRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).closeDetail()
    }
}
