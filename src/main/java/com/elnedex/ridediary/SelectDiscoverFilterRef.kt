/*
 * Forwards its non-null string argument to selectDiscoverFilter on the receiver cast to
 * RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SelectDiscoverFilterRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).selectDiscoverFilter(p1)
    }
}
