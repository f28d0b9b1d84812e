/*
 * Builds the city menu's entries: one clearing entry first, then one entry per city in list order.
 * Every click writes cityState and then collapses the menu.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.RouteGuideCity

@Composable
internal fun ColumnScope.CityMenuItems(cities: List<RouteGuideCity>, cityState: MutableState<String?>, isCityMenuExpandedState: MutableState<Boolean>) {
    // First entry clears the city selection
    DropdownMenuItem(
        text = { NoCityLabel() },
        onClick = {
            setCity(cityState,null)
            setCityMenuExpanded(isCityMenuExpandedState, false)
        }
    )
    // With an empty list, only the clearing entry appears.
    cities.forEach { city ->
        DropdownMenuItem(
            text = { CityItemLabel(city) },
            onClick = {
                setCity(cityState, city.name)
                setCityMenuExpanded(isCityMenuExpandedState, false)
            }
        )
    }
}
