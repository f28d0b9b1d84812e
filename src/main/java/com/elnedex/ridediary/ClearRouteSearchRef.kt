package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * A no-argument callback bound to the view model passed at construction.
 */
internal class ClearRouteSearchRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).clearRouteSearch()
    }
}
