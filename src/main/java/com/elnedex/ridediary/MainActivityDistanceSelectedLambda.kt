/*
 * Adapts a name-and-distance selection to MainActivityScaffoldContent.distanceSelected, putting
 * the tab, function and three states captured at construction in front; a null distance is passed
 * on as given.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.ui.AppTab
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

internal class MainActivityDistanceSelectedLambda(
    private val tab: AppTab,
    private val function: Function1<*, *>,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
) : Function2<String, Double?, Unit> {
    override fun invoke(name: String, distance: Double?) = MainActivityScaffoldContent.distanceSelected(tab, function, state, state1, state2, name, distance)
}
