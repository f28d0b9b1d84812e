/*
 * Lets RecordOverlayPanel be run again with the same arguments. The class keeps every argument,
 * and when it is invoked with a composer and change flags it hands them to
 * recordOverlayPanelRestartContent. That function wraps the panel call in a composable lambda and
 * invokes it with that composer. The arguments travel in one fixed order from constructor to
 * content function to panel.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.elnedex.ridediary.model.LocalRideTrack

/**
 * Captures the track, text, flags and actions so they can be passed on as a composable body.
 */
internal class RecordOverlayPanelRestart(private val track: LocalRideTrack?, private val flag1: Boolean, private val flag2: Boolean, private val flag3: Boolean, private val text: String, private val action5: () -> Unit, private val action6: () -> Unit, private val action7: () -> Unit, private val action8: () -> Unit, private val action9: () -> Unit, private val action10: () -> Unit, private val action11: () -> Unit, private val flag4: Boolean, private val flag5: Boolean, private val pos1: Int, private val pos2: Int, private val pos3: Int) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Five Booleans and seven actions share types, so a misordered argument compiles silently
        // but drives the wrong flag or handler.
        return recordOverlayPanelRestartContent(track, flag1, flag2, flag3, text, action5, action6, action7, action8, action9, action10, action11, flag4, flag5, pos1, pos2, pos3, composer, changed)
    }
}

/** Runs RecordOverlayPanel with the given composer, as the restart of its body. */
@Suppress("UNCHECKED_CAST")
internal fun recordOverlayPanelRestartContent(track: LocalRideTrack?, flag1: Boolean, flag2: Boolean, flag3: Boolean, text: String, action5: () -> Unit, action6: () -> Unit, action7: () -> Unit, action8: () -> Unit, action9: () -> Unit, action10: () -> Unit, action11: () -> Unit, flag4: Boolean, flag5: Boolean, pos1: Int, pos2: Int, pos3: Int, composer: Composer, changed: Int) {
    // The panel is called inside this lambda so that it runs under the composer passed in, with
    // changed as its change flags.
    val body: @Composable () -> Unit = {
        RecordOverlayPanel(track, flag1, flag2, flag3, text, action5, action6, action7, action8, action9, action10, action11, flag4, flag5)
    }
    (body as Function2<Composer, Int, Unit>).invoke(composer, changed)
}
