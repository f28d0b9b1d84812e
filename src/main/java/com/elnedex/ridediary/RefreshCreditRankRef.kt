/*
 * Forwards its nullable string argument, null included, unchanged to refreshCreditRank on the
 * RideDiaryViewModel receiver.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RefreshCreditRankRef(
    private val receiver: Any,
) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        (receiver as RideDiaryViewModel).refreshCreditRank(p1)
    }
}
