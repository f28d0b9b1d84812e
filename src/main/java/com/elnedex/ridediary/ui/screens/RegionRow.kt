/*
 * Lays out the province and city pickers side by side, each inside its own ExposedDropdownMenuBox
 * with its own expanded flag. The caller owns every piece of state. The same cityState object goes
 * to both pickers, and the city picker also reads provinceState to decide whether it is enabled.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.model.RouteGuideCity
import com.elnedex.ridediary.model.RouteGuideRegion

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun RegionRow(isProvinceMenuExpandedState: MutableState<Boolean>, provinceState: MutableState<String?>, cityState: MutableState<String?>, regions: List<RouteGuideRegion>, isCityMenuExpandedState: MutableState<Boolean>, cities: List<RouteGuideCity>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Both boxes use weight 1f, so they split the row's width evenly after the 8 dp gap.
        ExposedDropdownMenuBox(
            expanded = isProvinceMenuExpanded(isProvinceMenuExpandedState),
            onExpandedChange = { setProvinceMenuExpanded(isProvinceMenuExpandedState, isProvinceMenuExpanded(isProvinceMenuExpandedState).not()) },
            modifier = Modifier.weight(1f)
        ) { ProvinceDropdownContent(provinceState, isProvinceMenuExpandedState, cityState, regions) }

        ExposedDropdownMenuBox(
            expanded = isCityMenuExpanded(isCityMenuExpandedState),
            onExpandedChange = { setCityMenuExpanded(isCityMenuExpandedState, isCityMenuExpanded(isCityMenuExpandedState).not()) },
            modifier = Modifier.weight(1f)
        ) { CityDropdownContent(cities, cityState, provinceState, isCityMenuExpandedState) }
    }
}
