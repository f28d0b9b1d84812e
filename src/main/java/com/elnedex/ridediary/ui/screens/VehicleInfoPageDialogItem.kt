/*
 * Renders a card in a lazy list that lets the user add a custom vehicle model under the brand
 * already chosen elsewhere on the screen. The class holds only shared MutableState holders, a
 * plain brand name, a coroutine scope and the API client. Content reads and writes those holders
 * directly, so its changes reach anything else observing them. A tap launches a coroutine that
 * creates the model, selects it, then reloads the brand's models and the brand list, with
 * isLoading and localErrorMessage wrapped around the whole sequence.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.BuildConfig
import com.elnedex.ridediary.model.VehicleBrand
import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every parameter except selectedBrandName is a shared holder or service, so this item does not
 * own the selection. selectedBrandName is a plain String captured at construction and stays the
 * same until a new instance is built.
 */
internal class VehicleInfoPageDialogItem(
    private val selectedBrandName: String,
    private val customModelDraft: MutableState<String>,
    private val uiState: RideDiaryUiState,
    private val scope: CoroutineScope,
    private val selectedBrandId: MutableState<String>,
    private val apiClient: RideDiaryApiClient,
    private val selectedType: MutableState<String>,
    private val selectedModelId: MutableState<String>,
    private val localErrorMessage: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val models: MutableState<List<VehicleModel>>,
    private val brands: MutableState<List<VehicleBrand>>
) {

    @Composable
    fun LazyItemScope.Content() {
        // These locals shadow the constructor properties with the same references, so the body
        // below reads them under identical names.
        val selectedBrandName = selectedBrandName
        val customModelDraft = customModelDraft
        val uiState = uiState
        val scope = scope
        val selectedBrandId = selectedBrandId
        val apiClient = apiClient
        val selectedType = selectedType
        val selectedModelId = selectedModelId
        val localErrorMessage = localErrorMessage
        val isLoading = isLoading
        val models = models
        val brands = brands
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "找不到车型？自己添加",
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The hint depends only on whether a brand id is set. If an id is set but the
                // captured name is blank, a fixed placeholder label is shown instead.
                Text(
                    text = if (selectedBrandId.value.isBlank()) {
                        "请先在上方选择已有品牌，再只添加具体型号，避免重复创建品牌。"
                    } else {
                        "将添加到当前选择的品牌：${selectedBrandName.ifBlank { "已选品牌" }}"
                    },
                    color = appTextSecondary,
                    fontSize = 11.sp
                )
                // Each keystroke writes the shared draft state, which recomposes the card and
                // re-evaluates the button's enabled condition.
                OutlinedTextField(
                    value = customModelDraft.value,
                    onValueChange = { customModelDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("品牌") },
                    singleLine = true
                )
                // Enabled needs a non-null guest session id, a selected brand id and a draft that
                // is non-empty after trimming. For example, a draft of "   " trims to "" and keeps
                // the button disabled.
                Button(
                    onClick = {
                        scope.launch {
                            // The loading flag is set and the previous error cleared before the
                            // request, so a stale message does not linger through a new attempt.
                            isLoading.value = true
                            localErrorMessage.value = ""
                            runCatching {
                                // This repeats the enabled check when the coroutine runs. A failed
                                // require throws an IllegalArgumentException, and the onFailure
                                // below shows its message.
                                require(selectedBrandId.value.isNotBlank()) { "请先选择已有品牌，再添加具体型号。" }
                                // The name is sent trimmed, which matches the non-empty check in
                                // enabled.
                                // "all" is a filter, not a concrete type; fall back to motorcycle
                                apiClient.createCustomVehicleModel(
                                    brandId = selectedBrandId.value,
                                    modelName = customModelDraft.value.trim(),
                                    vehicleType = if (selectedType.value == "all") "motorcycle" else selectedType.value,
                                    displacementCc = null,
                                    powerWatts = null
                                )
                            }.onSuccess { modelCatalog ->
                                selectedModelId.value = modelCatalog.id
                                // The brand's models are refetched with no type filter, and the
                                // brands are refetched.
                                runCatching {
                                    // Models are reloaded before brands. If the model reload
                                    // throws, the brand list is not refetched, but the new model
                                    // id stays selected.
                                    models.value = apiClient.listVehicleModels(selectedBrandId.value)
                                    brands.value = apiClient.listVehicleBrands()
                                }.onFailure { error ->
                                    localErrorMessage.value = error.message ?: "添加车型失败"
                                }
                            }.onFailure { error ->
                                localErrorMessage.value = error.message ?: "添加车型失败"
                            }
                            // This line runs after both the success path and the failure path,
                            // because runCatching turns any thrown error into a failed Result
                            // instead of leaving the coroutine.
                            isLoading.value = false
                        }
                    },
                    enabled = uiState.currentGuestSessionId != null && selectedBrandId.value.isNotBlank() && customModelDraft.value.trim().isNotEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 44.dp)
                ) {
                    Text("确定")
                }
            }
        }
    }
}
