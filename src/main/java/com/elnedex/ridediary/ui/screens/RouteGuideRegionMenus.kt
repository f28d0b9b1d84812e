/*
 * Drives the editor's province and city dropdowns through shared MutableState objects. The
 * accessors read and write the expanded flags and the chosen values. The province menu lists the
 * loaded regions, and a pick sets the province and closes the menu. Picking a different province
 * resets the city, so a city from another province never stays chosen. The city pieces read the
 * province state to choose their placeholder.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elnedex.ridediary.model.RouteGuideCity
import com.elnedex.ridediary.model.RouteGuideRegion

// State accessors and labels of the editor's province and city menus (RegionRow, CityDropdownContent, CityMenuItems).

internal fun isProvinceMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setProvinceMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

internal fun isCityMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setCityMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

internal fun getProvince(provinceState: MutableState<String?>): String? = provinceState.value

internal fun getCity(cityState: MutableState<String?>): String? = cityState.value

internal fun setCity(cityState: MutableState<String?>, city: String?) {
    cityState.value = city
}

/** Read-only province field over the loaded regions; picking another province clears the city. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ProvinceDropdownContent(
    provinceState: MutableState<String?>,
    isProvinceMenuExpandedState: MutableState<Boolean>,
    cityState: MutableState<String?>,
    regions: List<RouteGuideRegion>,
) {
    // readOnly with a no-op onValueChange means the field changes only through the menu below;
    // menuAnchor ties the menu's position to this field.
    OutlinedTextField(
        value = getProvince(provinceState).orEmpty(),
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        label = { Text("省份") },
        placeholder = { Text("选择省") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isProvinceMenuExpanded(isProvinceMenuExpandedState)) },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth()
    )
    ExposedDropdownMenu(
        expanded = isProvinceMenuExpanded(isProvinceMenuExpandedState),
        onDismissRequest = { setProvinceMenuExpanded(isProvinceMenuExpandedState, false) }
    ) {
        // Order matters: the old province is compared before it is overwritten, so picking the
        // same province again keeps the city.
        regions.forEach { region ->
            DropdownMenuItem(
                text = { Text(region.province) },
                onClick = {
                    if (getProvince(provinceState) != region.province) setCity(cityState, null)
                    provinceState.value = region.province
                    setProvinceMenuExpanded(isProvinceMenuExpandedState, false)
                }
            )
        }
    }
}

@Composable
internal fun CityLabel() {
    Text("城市")
}

/** The city field's placeholder, which says whether a province must be chosen first. */
@Composable
internal fun ProvinceLabel(provinceState: MutableState<String?>) {
    // isNullOrBlank also treats an empty or whitespace province as unchosen, so 先选省 shows then.
    Text(if (getProvince(provinceState).isNullOrBlank()) "先选省" else "选择市")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CityMenuArrow(isCityMenuExpandedState: MutableState<Boolean>) {
    // The arrow follows the city menu's own flag, which is separate from the province one.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isCityMenuExpanded(isCityMenuExpandedState))
}

@Composable
internal fun NoCityLabel() {
    Text("不选城市")
}

@Composable
internal fun CityItemLabel(city: RouteGuideCity) {
    Text(city.name)
}
