/*
 * Wraps the vehicle info content in a 12dp rounded card tinted with the app surface colour, as one
 * item of a lazy list. All three arguments pass straight through to VehicleInfoCardContent, so the
 * card adds only framing, and the selected model state stays owned by the caller.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.VehicleInfoCardItem(
    uiState: RideDiaryUiState,
    onUpdateDefaultVehicle: (brandId: String, modelId: String, vehicleType: String) -> Unit,
    selectedModelId: MutableState<String>,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        VehicleInfoCardContent(
            uiState = uiState,
            onUpdateDefaultVehicle = onUpdateDefaultVehicle,
            selectedModelId = selectedModelId,
        )
    }
}
