/*
 * Shows a card for picking one vehicle model from the models loaded for the chosen brand. All
 * state lives in MutableState objects passed to the constructor. The class reads the loading flag,
 * brand id and model list to choose which message or control to show. It writes only the selected
 * model id and the menu's expanded flag. A menu item click stores the model's id and closes the
 * menu. The read-only field and the meta line below it then look that id up in the current list.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

internal class VehicleModelSelectCard(
    private val isModelMenuExpanded: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val selectedBrandId: MutableState<String>,
    private val models: MutableState<List<VehicleModel>>,
    private val selectedModelId: MutableState<String?>,
) {

    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("选择车型", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                // Branches are checked in order, so loading wins over a blank brand, and an empty
                // list with a brand set falls through to the not-found message; for example,
                // isLoading true with a blank brand shows only the loading text.
                when {
                    isLoading.value -> Text("加载中...", color = appTextSecondary, fontSize = 12.sp)
                    selectedBrandId.value.isBlank() -> Text("请先选择品牌", color = appTextSecondary, fontSize = 12.sp)
                    models.value.isNotEmpty() -> {
                        ExposedDropdownMenuBox(
                            expanded = isModelMenuExpanded.value,
                            // Toggles the menu regardless of the requested state.
                            onExpandedChange = { isModelMenuExpanded.value = !isModelMenuExpanded.value },
                        ) {
                            // The field shows the display name of the model whose id equals the
                            // selection, or an empty string when none matches, such as a null id
                            // or an id not in the current list; readOnly plus the
                            // PrimaryNotEditable anchor make a tap open the menu instead of
                            // accepting typed text.
                            OutlinedTextField(
                                value = models.value.firstOrNull { it.id == selectedModelId.value }?.let(::vehicleModelDisplayName).orEmpty(),
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("车型") },
                                modifier = Modifier.fillMaxWidth().menuAnchor(androidx.compose.material3.MenuAnchorType.PrimaryNotEditable),
                                shape = RoundedCornerShape(10.dp),
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isModelMenuExpanded.value)
                                },
                                colors = filterFieldColors(),
                            )
                            // Dismissal always sets expanded to false, unlike onExpandedChange
                            // above, which flips it; heightIn caps the menu at 320dp however many
                            // models the list holds.
                            ExposedDropdownMenu(
                                expanded = isModelMenuExpanded.value,
                                onDismissRequest = { isModelMenuExpanded.value = false },
                                modifier = Modifier.heightIn(max = 320.dp),
                            ) {
                                // Each item sets the selection and closes the menu in the same
                                // click, so the field and the meta line recompose with the chosen
                                // model.
                                models.value.forEach { model ->
                                    DropdownMenuItem(
                                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                                        text = { Text(vehicleModelDisplayName(model)) },
                                        onClick = {
                                            selectedModelId.value = model.id
                                            isModelMenuExpanded.value = false
                                        },
                                    )
                                }
                            }
                        }
                        // The meta line appears only when the selected id matches a model in the
                        // current list; with a null id or one missing from the list, nothing is
                        // drawn here.
                        models.value.firstOrNull { it.id == selectedModelId.value }?.let { model ->
                            Text(vehicleModelMeta(model), color = appTextSecondary, fontSize = 11.sp)
                        }
                    }

                    else -> Text("没有找到匹配的车型", color = appTextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
