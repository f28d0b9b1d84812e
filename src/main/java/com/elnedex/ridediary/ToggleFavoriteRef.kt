package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleFavoriteRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RideDiaryViewModel::class.java, "toggleFavorite", "toggleFavorite()V", 0),
    () -> Unit {
    /**
     * The receiver is cast on every call; it must be a RideDiaryViewModel.
     */
    override fun invoke() {
        (receiver as RideDiaryViewModel).toggleFavorite()
    }
}
