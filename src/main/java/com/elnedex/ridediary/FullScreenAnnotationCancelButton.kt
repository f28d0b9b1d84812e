/*
 * Renders a Cancel text button that closes the full-screen annotation editor by setting the shared
 * coordinate state to null.
 */
package com.elnedex.ridediary

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FullScreenAnnotationCancelButton(fullScreenAnnotationCoord: MutableState<Pair<Double, Double>?>) {
    TextButton(onClick = { fullScreenAnnotationCoord.value = null }) {
        Text("Cancel")
    }
}
