/*
 * A full-screen vehicle page that loads the brand list once and reloads the model list whenever
 * the selected brand or type changes. It keeps the selections and the fetched lists in local
 * Compose state. That state is handed, along with setter lambdas, to the section composables so
 * they can read and change it. A helper at the end builds a short type-and-size label for a model.
 */
package com.elnedex.ridediary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.model.VehicleBrand
import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appTextPrimary
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun VehicleInfoPageDialog(
    uiState: RideDiaryUiState,
    onDismiss: () -> Unit,
    onUpdateDefaultVehicle: (String?, String?, String?) -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so one client is built per entry into composition and shared by both effects and
    // the actions section.
    val client = remember { RideDiaryApiClient(context) }
    var isLoading by remember { mutableStateOf(false) }
    var localErrorMessage by remember { mutableStateOf<String?>(null) }
    var brands by remember { mutableStateOf(emptyList<VehicleBrand>()) }
    var models by remember { mutableStateOf(emptyList<VehicleModel>()) }
    // Keyed on the default vehicle's brand id, so a change of default resets the selection to the
    // new default; an empty string means no brand is chosen.
    var selectedBrandId by rememberSaveable(uiState.currentDefaultVehicle?.brandId) { mutableStateOf(uiState.currentDefaultVehicle?.brandId ?: "") }
    // "all" is the sentinel for no type filter; the model query turns it into null.
    var selectedType by rememberSaveable { mutableStateOf("all") }
    var selectedModelId by rememberSaveable(uiState.currentDefaultVehicle?.modelId) { mutableStateOf(uiState.currentDefaultVehicle?.modelId) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var showBrandPicker by rememberSaveable { mutableStateOf(false) }
    var showModelPicker by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition; stays null until brands arrive or if the id is not in the
    // list, which leaves the name empty.
    val selectedBrand = brands.firstOrNull { it.id == selectedBrandId }
    val selectedBrandName = selectedBrand?.displayName.orEmpty()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on Unit, so it runs once per entry into composition; on failure the brand list simply
    // stays empty and the message is shown.
    LaunchedEffect(Unit) {
        isLoading = true
        runCatching { client.listVehicleBrands() }.onSuccess {
            brands = it
            localErrorMessage = null
        }.onFailure {
            localErrorMessage = it.message ?: "品牌列表加载失败"
        }
        isLoading = false
    }
    // A change to either key cancels the running load and starts a new one, so only the latest
    // brand/type pair writes to models.
    LaunchedEffect(selectedBrandId, selectedType) {
        if (selectedBrandId.isBlank()) {
            models = emptyList()
            // The model selection survives only if the default vehicle's brand id equals the blank
            // selection; a null default brand id clears it.
            if (uiState.currentDefaultVehicle?.brandId != selectedBrandId) selectedModelId = null
            localErrorMessage = null
            isLoading = false
            return@LaunchedEffect
        }
        isLoading = true
        // "all" means no type filter
        runCatching { client.listVehicleModels(selectedBrandId, null, selectedType.takeUnless { it == "all" }, 80) }
            .onSuccess {
                models = it
                // Drops a selection that is not in the new list, e.g. after switching brands the
                // old brand's model id is cleared.
                if (selectedModelId != null && models.none { model -> model.id == selectedModelId }) selectedModelId = null
                localErrorMessage = null
            }.onFailure {
                // Rethrown so a load superseded by a newer key does not post an error message.
                if (it is CancellationException) throw it
                localErrorMessage = it.message ?: "车型列表加载失败"
            }
        isLoading = false
    }
    Box(modifier = Modifier.fillMaxSize().background(appBackground), contentAlignment = Alignment.TopStart) {
        // System back dismisses the page, same as the close button.
        BackHandler(onBack = onDismiss)
        LazyColumn(modifier = Modifier.fillMaxSize().padding(12.dp), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                MxPanel {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("车辆信息页", color = appTextPrimary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                        MxTextButton("关闭", onDismiss)
                    }
                }
            }
            item {
                VehicleCurrentSection(uiState)
            }
            item {
                // Setting the brand id here restarts the model effect above.
                VehicleBrandSection(showBrandPicker, brands, selectedBrandName, selectedBrandId, selectedType, { selectedType = it }) {
                    selectedBrandId = it
                }
            }
            // The error row exists only while a message is set; any successful load clears it.
            if (localErrorMessage != null) {
                item {
                    VehicleErrorMessage(localErrorMessage)
                }
            }
            item {
                VehicleModelSection(showModelPicker, isLoading, selectedBrandId, models, selectedModelId) {
                    selectedModelId = it
                }
            }
            item {
                VehicleDefaultSection(uiState, onUpdateDefaultVehicle, selectedModelId)
            }
            item {
                // Receives the client, the scope and setters for the same state the effects write,
                // so loads started from here and from the effects update one shared set of values.
                VehicleActionsSection(
                    client,
                    selectedBrandName,
                    models,
                    brands,
                    selectedBrandId,
                    selectedModelId,
                    selectedType,
                    searchQuery,
                    uiState,
                    coroutineScope,
                    { localErrorMessage = it },
                    { isLoading = it },
                    { models = it },
                    { selectedModelId = it },
                    { selectedType = it },
                    { searchQuery = it }
                )
            }
        }
    }
}

/**
 * Displacement wins over power: cc 150 with type "electric_motorcycle" yields the electric label
 * plus " · 150cc". Power without displacement always gives the electric label, whatever the type.
 * With neither, only the type decides the label.
 */
internal fun vehicleModelMeta(model: VehicleModel): String {
    return when {
        model.displacementCc != null -> "${if (model.vehicleType == "electric_motorcycle") "电摩" else "摩托车"} · ${model.displacementCc}cc"
        model.powerWatts != null -> "电摩 · ${model.powerWatts}W"
        model.vehicleType != "electric_motorcycle" -> "摩托车"
        else -> "电摩"
    }
}
