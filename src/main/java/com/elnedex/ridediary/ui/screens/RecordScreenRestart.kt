/*
 * Lets RecordScreen be run again with the arguments it was first given. RecordScreenRestart stores
 * the UI state, the track and the callbacks. Invoking it with a composer and change flags calls
 * recordScreenRestartContent, which builds a composable lambda that calls RecordScreen and invokes
 * it with that composer and those flags.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.RideDiaryUiState

/**
 * Holds the screen state, track and callbacks so they can be run later as a composable body that
 * takes the composer and its change flags.
 */
internal class RecordScreenRestart(private val state: RideDiaryUiState, private val track: LocalRideTrack?, private val action2: () -> Unit, private val action3: () -> Unit, private val action4: () -> Unit, private val action5: () -> Unit, private val action6: () -> Unit, private val action7: () -> Unit, private val action8: () -> Unit, private val action9: () -> Unit, private val onValue: (Any?) -> Unit, private val onAnnotation: (String, Double?, Double?) -> Unit, private val pos1: Int, private val pos2: Int, private val pos3: Int) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Arguments must stay in the order the content function declares; the same-typed actions
        // would still compile if swapped, but wire the wrong handlers.
        return recordScreenRestartContent(state, track, action2, action3, action4, action5, action6, action7, action8, action9, onValue, onAnnotation, pos1, pos2, pos3, composer, changed)
    }
}

/** Runs RecordScreen with the given composer, as the restart of its body. */
@Suppress("UNCHECKED_CAST")
internal fun recordScreenRestartContent(state: RideDiaryUiState, track: LocalRideTrack?, action2: () -> Unit, action3: () -> Unit, action4: () -> Unit, action5: () -> Unit, action6: () -> Unit, action7: () -> Unit, action8: () -> Unit, action9: () -> Unit, onValue: (Any?) -> Unit, onAnnotation: (String, Double?, Double?) -> Unit, pos1: Int, pos2: Int, pos3: Int, composer: Composer, changed: Int) {
    // A parameterless composable lambda can be called with a composer and change flags, which is
    // what the cast below relies on; changed passes through unaltered.
    val body: @Composable () -> Unit = {
        RecordScreen(state, track, action2, action3, action4, action5, action6, action7, action8, action9, onValue, onAnnotation)
    }
    (body as Function2<Composer, Int, Unit>).invoke(composer, changed)
}
