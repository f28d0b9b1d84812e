package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.VehicleBrand
import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appBorder
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The sections of VehicleInfoPageDialog. The page owns every value; the sections show them and
// report changes through callbacks, running the vehicle cards (VehicleModelSelectCard,
// VehicleActionButtons, VehicleInfoPageDialogItem) on that state.

/** Vehicle type filter values and labels; "all" means no filter. */
private val VEHICLE_TYPE_OPTIONS = listOf("all" to "全部", "motorcycle" to "摩托车", "electric_motorcycle" to "电摩")

@Composable
internal fun MxPanel(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun MxTextButton(text: String, onClick: () -> Unit) {
    androidx.compose.material3.TextButton(onClick = onClick) { Text(text, color = appAccentCyan) }
}

internal fun vehicleModelDisplayName(model: VehicleModel): String = model.displayName

@Composable
internal fun filterFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = appAccentCyan,
    unfocusedBorderColor = appBorder,
    focusedTextColor = appTextPrimary,
    unfocusedTextColor = appTextPrimary,
)

/** The default vehicle's brand and model, plate and note, or "暂未设置". */
@Composable
private fun CurrentVehicleLines(uiState: RideDiaryUiState) {
    val vehicle = uiState.currentDefaultVehicle
    if (vehicle == null) {
        Text("暂未设置", color = appTextSecondary, fontSize = 12.sp)
    } else {
        Text("${vehicle.brandName} ${vehicle.modelName}", color = appTextPrimary, fontSize = 13.sp)
        vehicle.plate?.takeIf { it.isNotBlank() }?.let { Text("车牌：$it", color = appTextSecondary, fontSize = 12.sp) }
        vehicle.note?.takeIf { it.isNotBlank() }?.let { Text("备注：$it", color = appTextSecondary, fontSize = 12.sp) }
    }
}

/**
 * Card body with the default vehicle; with a model chosen in selectedModelId it offers to make it
 * the default (under the current brand and type).
 */
@Composable
internal fun ColumnScope.VehicleInfoCardContent(
    uiState: RideDiaryUiState,
    onUpdateDefaultVehicle: (brandId: String, modelId: String, vehicleType: String) -> Unit,
    selectedModelId: androidx.compose.runtime.MutableState<String>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("当前车辆", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        CurrentVehicleLines(uiState)
        val vehicle = uiState.currentDefaultVehicle
        if (selectedModelId.value.isNotBlank() && selectedModelId.value != vehicle?.modelId) {
            Button(onClick = {
                onUpdateDefaultVehicle(vehicle?.brandId.orEmpty(), selectedModelId.value, vehicle?.vehicleType.orEmpty())
            }) { Text("设为默认车型") }
        }
    }
}

@Composable
internal fun VehicleCurrentSection(uiState: RideDiaryUiState) {
    MxPanel {
        Text("当前默认车辆", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        CurrentVehicleLines(uiState)
    }
}

/** Type filter chips and the brand picker. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VehicleBrandSection(
    showBrandPicker: Boolean,
    brands: List<VehicleBrand>,
    selectedBrandName: String,
    selectedBrandId: String,
    selectedType: String,
    onTypeSelected: (String) -> Unit,
    onBrandSelected: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(showBrandPicker) }
    MxPanel {
        Text("选择品牌", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VEHICLE_TYPE_OPTIONS.forEach { (type, label) ->
                FilterChip(selected = selectedType == type, onClick = { onTypeSelected(type) }, label = { Text(label) })
            }
        }
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
            OutlinedTextField(
                value = selectedBrandName,
                onValueChange = {},
                readOnly = true,
                label = { Text("品牌") },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                shape = RoundedCornerShape(10.dp),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                colors = filterFieldColors(),
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.heightIn(max = 320.dp),
            ) {
                brands.forEach { brand ->
                    DropdownMenuItem(
                        text = { Text(brand.displayName) },
                        onClick = {
                            expanded = false
                            if (brand.id != selectedBrandId) onBrandSelected(brand.id)
                        },
                    )
                }
            }
        }
    }
}

@Composable
internal fun VehicleErrorMessage(message: String?) {
    Text(message.orEmpty(), color = appAccentRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

/** The model picker: [VehicleModelSelectCard] on the page's values. */
@Composable
internal fun LazyItemScope.VehicleModelSection(
    showModelPicker: Boolean,
    isLoading: Boolean,
    selectedBrandId: String,
    models: List<VehicleModel>,
    selectedModelId: String?,
    onModelSelected: (String?) -> Unit,
) {
    val expanded = remember { mutableStateOf(showModelPicker) }
    VehicleModelSelectCard(
        expanded,
        ForwardedState(isLoading) {},
        ForwardedState(selectedBrandId) {},
        ForwardedState(models) {},
        ForwardedState(selectedModelId, onModelSelected),
    ).invoke(this)
}

/** Plate and note of the default vehicle, saved or cleared by [VehicleActionButtons]. */
@Composable
internal fun VehicleDefaultSection(
    uiState: RideDiaryUiState,
    onUpdateDefaultVehicle: (String?, String?, String?) -> Unit,
    selectedModelId: String?,
) {
    val vehicle = uiState.currentDefaultVehicle
    var plate by rememberSaveable(vehicle?.plate) { mutableStateOf(vehicle?.plate.orEmpty()) }
    var note by rememberSaveable(vehicle?.note) { mutableStateOf(vehicle?.note.orEmpty()) }
    MxPanel {
        Text("默认车辆", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(value = plate, onValueChange = { plate = it }, modifier = Modifier.fillMaxWidth(), label = { Text("车牌") }, singleLine = true)
        OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(), label = { Text("备注") }, singleLine = true)
        // Saving sends the typed plate and note with the model; clearing (null model) sends none.
        VehicleActionButtons(
            uiState,
            { modelId, _, _ -> onUpdateDefaultVehicle(modelId, if (modelId == null) "" else plate, if (modelId == null) "" else note) },
            ForwardedState(selectedModelId) {},
        ).invoke(this)
    }
}

/** Model search by keyword, and the card that adds a missing model under the chosen brand. */
@Composable
internal fun LazyItemScope.VehicleActionsSection(
    client: RideDiaryApiClient,
    selectedBrandName: String,
    models: List<VehicleModel>,
    brands: List<VehicleBrand>,
    selectedBrandId: String,
    selectedModelId: String?,
    selectedType: String,
    searchQuery: String,
    uiState: RideDiaryUiState,
    coroutineScope: CoroutineScope,
    onError: (String?) -> Unit,
    onLoading: (Boolean) -> Unit,
    onModels: (List<VehicleModel>) -> Unit,
    onSelectModel: (String?) -> Unit,
    onSelectType: (String) -> Unit,
    onSearchQuery: (String) -> Unit,
) {
    val customModelDraft = rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MxPanel {
            Text("搜索车型", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQuery,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("车型关键词") },
                singleLine = true,
            )
            Button(
                onClick = {
                    coroutineScope.launch {
                        onLoading(true)
                        runCatching {
                            client.listVehicleModels(selectedBrandId.ifBlank { null }, searchQuery, selectedType.takeUnless { it == "all" }, 80)
                        }.onSuccess {
                            onModels(it)
                            onError(null)
                        }.onFailure { onError(it.message ?: "车型搜索失败") }
                        onLoading(false)
                    }
                },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                enabled = searchQuery.isNotBlank(),
            ) { Text("搜索") }
        }
        val addModelCard = VehicleInfoPageDialogItem(
            selectedBrandName,
            customModelDraft,
            uiState,
            coroutineScope,
            ForwardedState(selectedBrandId) {},
            client,
            ForwardedState(selectedType, onSelectType),
            ForwardedState(selectedModelId.orEmpty()) { onSelectModel(it.ifEmpty { null }) },
            ForwardedState("") { onError(it.ifEmpty { null }) },
            ForwardedState(false, onLoading),
            ForwardedState(models, onModels),
            ForwardedState(brands) {},
        )
        with(addModelCard) { Content() }
    }
}
