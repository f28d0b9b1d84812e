/*
 * Each invoke casts the receiver to RideDiaryViewModel and calls refreshCities.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class RefreshCitiesRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshCities()
    }
}
