/*
 * Forwards its string argument to selectSort, and the receiver is cast to RideDiaryViewModel on
 * each call.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SelectSortRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as RideDiaryViewModel).selectSort(p1)
    }
}
