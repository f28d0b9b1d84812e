package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * A null range is forwarded unchanged.
 */
internal class UpdateDistanceRangeRef(
    private val receiver: Any,
) : (Int?) -> Unit {
    override fun invoke(p1: Int?) {
        (receiver as RideDiaryViewModel).updateDistanceRange(p1)
    }
}
