/*
 * Renders the two buttons that save or clear the default vehicle. Both buttons read the shared ui
 * state and the selected-model state to decide whether they are enabled. On click, each passes a
 * model id, or null, to onUpdateDefaultVehicle.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.RideDiaryUiState

internal class VehicleActionButtons(
    private val uiState: RideDiaryUiState,
    private val onUpdateDefaultVehicle: (String?, String, String) -> Unit,
    private val selectedModelId: MutableState<String?>,
) {

    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Saving needs a guest session and a chosen model.
            val canSave = uiState.currentGuestSessionId != null && selectedModelId.value != null
            // The click reads selectedModelId when it happens, not the canSave snapshot; while the
            // button is enabled, canSave ensures that value is non-null.
            Button(
                onClick = {
                    onUpdateDefaultVehicle(selectedModelId.value, "", "")
                },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                enabled = canSave,
            ) {
                Text("保存车辆信息")
            }
            // Clear depends on the stored default vehicle, not on the local pick, so it stays
            // enabled even when no model is selected.
            val canClear = uiState.currentDefaultVehicle != null
            // The local pick is reset before the callback, so every reader of selectedModelId
            // stops showing a model when the default is cleared.
            Button(
                onClick = {
                    selectedModelId.value = null
                    onUpdateDefaultVehicle(null, "", "")
                },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                enabled = canClear,
            ) {
                Text("清空默认车型")
            }
        }
    }
}
