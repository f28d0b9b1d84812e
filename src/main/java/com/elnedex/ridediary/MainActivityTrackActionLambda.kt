/*
 * Binds a track, a tab and three states to a no-argument function; each invoke calls
 * MainActivityScaffoldContent.trackAction with exactly those captured values, so repeated calls
 * reuse them.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.AppTab
import kotlin.jvm.functions.Function0

internal class MainActivityTrackActionLambda(
    private val track: LocalRideTrack,
    private val tab: AppTab,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() = MainActivityScaffoldContent.trackAction(track, tab, state, state1, state2)
}
