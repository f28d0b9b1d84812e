/*
 * Packs a list, four states and the UI state into a no-argument function object that, when
 * invoked, passes them unchanged to DiaryScreenHandlers.runAction.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import com.elnedex.ridediary.ui.RideDiaryUiState

class DiaryActionLambda(
    val items: List<*>,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
    val uiState: RideDiaryUiState,
    val stateThree: MutableState<*>,
    val stateFour: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        DiaryScreenHandlers.runAction(items, stateOne, stateTwo, uiState, stateThree, stateFour)
    }
}
