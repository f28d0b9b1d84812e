/*
 * Each invoke casts the receiver to RideDiaryViewModel and calls refreshCreditAccount with no
 * arguments.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RefreshCreditAccountRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshCreditAccount()
    }
}
