/*
 * Renders the city half of a region picker: a read-only text field anchored to a dropdown menu
 * whose entries come from CityMenuItems. The city, province and menu-expanded values all live in
 * MutableState objects owned by the caller, so the field simply shows whatever the menu entries
 * write into cityState.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elnedex.ridediary.model.RouteGuideCity

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.CityDropdownContent(cities: List<RouteGuideCity>, cityState: MutableState<String?>, provinceState: MutableState<String?>, isCityMenuExpandedState: MutableState<Boolean>) {
    // A null city is shown as an empty field, because orEmpty turns null into an empty string.
    val citySelected = getCity(cityState).orEmpty()
    // The city can only be picked once a province is chosen and it has cities
    val isCityEnabled = getProvince(provinceState)?.isNotBlank() == true && cities.isNotEmpty()

    // onValueChange ignores input and readOnly is set, so the value changes only through menu
    // clicks; menuAnchor positions the menu against this field.
    OutlinedTextField(
        value = citySelected,
        onValueChange = {},
        enabled = isCityEnabled,
        readOnly = true,
        singleLine = true,
        label = { CityLabel() },
        placeholder = { ProvinceLabel(provinceState) },
        trailingIcon = { CityMenuArrow(isCityMenuExpandedState) },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth()
    )

    ExposedDropdownMenu(
        expanded = isCityMenuExpanded(isCityMenuExpandedState),
        onDismissRequest = { setCityMenuExpanded(isCityMenuExpandedState, false) }
    ) {
        CityMenuItems(cities, cityState, isCityMenuExpandedState)
    }
}
