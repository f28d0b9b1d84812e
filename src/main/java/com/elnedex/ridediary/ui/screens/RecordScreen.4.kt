package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.ui.theme.appAccentGreen
import org.osmdroid.util.BoundingBox

// Small helpers that read and write Compose state holders for the record screen, and the
// colour used for the GPS signal indicator.

private fun readOverlayFlag134(state: MutableState<Boolean>): Boolean = state.value

private fun writeOverlayFlag135(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayFlag137(state: MutableState<Boolean>): Boolean = state.value

private fun writeOverlayFlag138(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun gpsSignalColor(accuracy: Float?): Color {
    // Branch order matters: null or negative is caught first, so later comparisons see a real
    // reading. Bounds are inclusive, so 25.0 is green and 30.0 is amber.
    return when {
        // Gray means both no usable reading and accuracy above 50, so the indicator cannot tell
        // those cases apart.
        accuracy == null || accuracy < 0f -> Color.Gray
        accuracy <= 25f -> appAccentGreen  // <=25 green
        accuracy <= 50f -> Color(0xFFEAB308)  // <=50 amber
        else -> Color.Gray  // >50 gray
    }
}

private fun setStringState5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStringState11(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringState29(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFloatState40(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun setFloatState44(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

internal fun setPoiListState48(state: MutableState<List<MapPOI>>, value: List<MapPOI>) {
    state.value = value
}

/**
 * Takes a non-null value, so it cannot clear the selection back to null.
 */
internal fun setPoiState51(state: MutableState<MapPOI?>, value: MapPOI) {
    state.value = value
}

/**
 * Also non-null, so it cannot reset the box to null.
 */
private fun setBoxState63(state: MutableState<BoundingBox?>, value: BoundingBox) {
    state.value = value
}
