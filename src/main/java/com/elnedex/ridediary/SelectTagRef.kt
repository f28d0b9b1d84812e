/*
 * Forwards a nullable string, null included, to selectTag on the receiver cast to
 * RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SelectTagRef(
    private val receiver: Any,
) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        (receiver as RideDiaryViewModel).selectTag(p1)
    }
}
