/*
 * Places the error-type selection section inside the same 12 dp rounded surface card that the
 * notes item uses, as one lazy-list item. It holds no state: the type list, the selected types,
 * the map of corrected field values and the coordinate-picker flag all come from the caller and
 * are passed on unchanged.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appSurface
import kotlin.Pair

@Composable
fun LazyItemScope.POICorrectionDialogTypesItem(
    errorTypes: List<Pair<String, String>>,
    selectedTypes: SnapshotStateList<String>,
    correctedFields: SnapshotStateMap<String, String>,
    showCoordinatePicker: MutableState<Boolean>
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // The snapshot list, map and state are passed by reference. If the card content changes
        // them, every other reader of that state recomposes.
        POICorrectionDialogTypesCardContent(
            errorTypes = errorTypes,
            selectedTypes = selectedTypes,
            correctedFields = correctedFields,
            showCoordinatePicker = showCoordinatePicker
        )
    }
}
