package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * The signature declares a Boolean parameter, but invoke passes none, so refreshTracks' default
 * value applies.
 */
internal class RefreshTracksRef(
    receiver: Any,
) : AdaptedFunctionReference(0, receiver, RideDiaryViewModel::class.java, "refreshTracks", "refreshTracks(Z)V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RideDiaryViewModel).refreshTracks()
    }
}
