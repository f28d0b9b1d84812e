/*
 * Each invoke calls toggleFavorite once on the receiver cast to RideDiaryViewModel.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class ToggleFavoriteRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).toggleFavorite()
    }
}
