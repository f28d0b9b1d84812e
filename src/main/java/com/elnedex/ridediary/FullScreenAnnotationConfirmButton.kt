/*
 * Renders an Add button that saves a trimmed, non-empty note for the selected local track at the
 * given coordinate. After saving, it clears the shared coordinate state, which closes the editor.
 */
package com.elnedex.ridediary

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.LocalRideTrack

@Composable
internal fun FullScreenAnnotationConfirmButton(
    fullScreenAnnotationNote: MutableState<String>,
    onAddLocalTextAnnotation: (String, String, Double, Double) -> Unit,
    selectedLocalTrack: LocalRideTrack?,
    coord: Pair<Double, Double>,
    fullScreenAnnotationCoord: MutableState<Pair<Double, Double>?>
) {
    Button(
        onClick = {
            val note = fullScreenAnnotationNote.value.trim()
            if (note.isNotEmpty()) {
                // The note is trimmed before it is passed on, and the coordinate pair is split
                // into its first and second values.
                onAddLocalTextAnnotation(selectedLocalTrack!!.id, note, coord.first, coord.second)
                // The coordinate is cleared only after a save, so a blank note leaves the editor
                // open.
                fullScreenAnnotationCoord.value = null
            }
        },
        enabled = fullScreenAnnotationNote.value.trim().isNotEmpty()
    ) {
        Text("Add")
    }
}
