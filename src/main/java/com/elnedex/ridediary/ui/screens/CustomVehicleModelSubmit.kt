/*
 * Creates a custom vehicle model from the trimmed draft and selected brand through the API client,
 * then selects the new model and reloads brands. Both functions work on caller-owned Compose
 * state: a loading flag set around each call, and an error message that a failure fills and a
 * success clears.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import com.elnedex.ridediary.model.VehicleBrand
import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.net.RideDiaryApiClient

internal suspend fun submitCustomVehicleModel(
    customModelDraft: MutableState<String>,
    selectedBrandId: MutableState<String>,
    localErrorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    apiClient: RideDiaryApiClient,
    selectedType: MutableState<String>,
    selectedModelId: MutableState<String>,
    models: MutableState<List<VehicleModel>>,
    brands: MutableState<List<VehicleBrand>>,
) {
    val name = customModelDraft.value.trim()
    // A missing brand or an all-whitespace draft stops here with an error and no network call,
    // leaving the loading flag untouched.
    if (selectedBrandId.value.isBlank() || name.isBlank()) {
        localErrorMessage.value = "请先选择品牌，并填写型号"
        return
    }
    isLoading.value = true
    val result = runCatching {
        apiClient.createCustomVehicleModel(
            brandId = selectedBrandId.value,
            modelName = name,
            // "all" is a filter, not a concrete type; fall back to motorcycle
            vehicleType = if (selectedType.value == "all") "motorcycle" else selectedType.value,
            displacementCc = null,
            powerWatts = null,
        )
    }
    // The model list becomes just the new model, so the selected id always points at an entry the
    // list holds; the brand id is taken from the server reply before brands are reloaded.
    result.onSuccess { model ->
        selectedBrandId.value = model.brandId
        selectedModelId.value = model.id
        models.value = listOf(model)
        customModelDraft.value = ""
        localErrorMessage.value = null
        loadBrands(
            apiClient = apiClient,
            isLoading = isLoading,
            brands = brands,
            localErrorMessage = localErrorMessage,
        )
    }
    // Any exception thrown by the call is caught, and one without a message gets a fixed fallback
    // text.
    result.onFailure { localErrorMessage.value = it.message ?: "自定义车型添加失败" }
    // Runs after either branch; on success loadBrands has already set the flag back to false.
    isLoading.value = false
}

/** Reloads the brand list; a failure becomes the error message. */
internal suspend fun loadBrands(
    apiClient: RideDiaryApiClient,
    isLoading: MutableState<Boolean>,
    brands: MutableState<List<VehicleBrand>>,
    localErrorMessage: MutableState<String?>,
) {
    // On failure the previous brand list is kept unchanged.
    isLoading.value = true
    runCatching { apiClient.listVehicleBrands() }
        .onSuccess { brands.value = it }
        .onFailure { localErrorMessage.value = it.message ?: "品牌列表加载失败" }
    isLoading.value = false
}
