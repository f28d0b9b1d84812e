/*
 * Draws the button that confirms a text annotation while recording, as a composable block that is
 * called with a Composer and a change bitmask. When the composer may skip, it reuses the previous
 * output; otherwise the button is enabled only if the annotation text is non-blank. The click
 * handler is remembered and keyed on its four captured inputs. On click, the handler sends the
 * text and the last track point's coordinates to the callback, then clears the text and hides the
 * dialog.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.model.LocalRideTrack

internal class RecordScreenAnnotationButtonContent(private val onAddTextAnnotation: (String, Double?, Double?) -> Unit, private val annotationText: MutableState<String>, private val currentTrack: LocalRideTrack?, private val showsAnnotationDialog: MutableState<Boolean>) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // When the low two bits of changed equal 2 and the composer allows skipping,
        // skipToGroupEnd keeps the earlier output and nothing below runs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-395932191, changed, -1, "com.elnedex.ridediary.ui.screens.RecordScreen.<anonymous> (RecordScreen.kt:664)")
            }
            // Blank text such as "  " trims to length 0, which leaves the button disabled.
            val hasText = recordScreenAnnotationText(annotationText).trim().length > 0
            val modifier = Modifier.defaultMinSize(minHeight = 44.dp)
            composer.startReplaceGroup(-1583913044)
            // The non-short-circuit or makes every input get compared and recorded on each pass,
            // not only those up to the first change.
            val inputsChanged = composer.changed(onAddTextAnnotation) or composer.changed(annotationText) or composer.changedInstance(currentTrack) or composer.changed(showsAnnotationDialog)
            val addAnnotation = onAddTextAnnotation
            val track = currentTrack
            val textState = annotationText
            val dialogState = showsAnnotationDialog
            // The click handler is rebuilt only when one of its captured inputs changed.
            var remembered = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing has been stored yet.
            if (inputsChanged || remembered == Composer.Empty) {
                remembered = { onAnnotationConfirmed(addAnnotation, track, textState, dialogState) }
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            // Button is composable, so it runs as a composable block given this composer.
            val button: @Composable () -> Unit = {
                Button(
                    onClick = onClick,
                    modifier = modifier,
                    enabled = hasText,
                    content = ComposableSingletonsRecordScreenKt.lambda3 as @Composable RowScope.() -> Unit
                )
            }
            (button as Function2<Composer, Int, Unit>).invoke(composer, 0)
            // Tracing is ended only under the same condition that started it.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Reads the state when clicked, not when composed, so the callback gets the latest typed text.
     */
    private fun onAnnotationConfirmed(addAnnotation: (String, Double?, Double?) -> Unit, track: LocalRideTrack?, textState: MutableState<String>, dialogState: MutableState<Boolean>) {
        val text = recordScreenAnnotationText(textState)
        var longitude: Double? = null
        // With points [A, B], both coordinates come from B; with no track, null points or an empty
        // list, both stay null.
        val point = track?.points?.lastOrNull()
        val latitude: Double? = if (track != null && point != null) point.latitude else null
        if (track != null) {
            val trackPoints = track.points
            if (trackPoints != null) {
                val lastPoint = trackPoints.lastOrNull()
                if (lastPoint != null) {
                    longitude = lastPoint.longitude
                }
            }
        }
        // The text is passed untrimmed, exactly as stored in the state.
        addAnnotation(text, latitude, longitude)
        // Clearing the text and the dialog flag comes after the callback, so the callback still
        // receives the text.
        setRecordScreenAnnotationText(textState, "")
        setRecordScreenShowsAnnotationDialog(dialogState, false)
    }
}
