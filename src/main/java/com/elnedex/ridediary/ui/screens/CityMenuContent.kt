/*
 * Builds a dropdown's items from CITY_OPTIONS, and each click writes the chosen city and the
 * custom-input visibility into MutableState holders that the caller owns.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.CityMenuContent(
    city: MutableState<String>,
    showCustomCityInput: MutableState<Boolean>,
    customCity: MutableState<String>,
    cityMenuExpanded: MutableState<Boolean>
) {
    // Items appear in CITY_OPTIONS order.
    CITY_OPTIONS.forEach { option ->
        DropdownMenuItem(
            text = { Text(option) },
            onClick = {
                // The "other city" option opens the custom city input instead of clearing it
                if (option == "其他城市") {
                    city.value = option
                    showCustomCityInput.value = true
                } else {
                    city.value = option
                    showCustomCityInput.value = false
                    // Choosing a listed city discards any typed custom name, so an old entry does
                    // not come back.
                    customCity.value = ""
                }
                cityMenuExpanded.value = false
            }
        )
    }
}
