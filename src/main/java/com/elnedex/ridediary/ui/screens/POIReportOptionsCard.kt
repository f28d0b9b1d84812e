/*
 * Wraps the POI report form in a rounded card drawn in the app's surface colour, for use as one
 * item of a lazy list. The card keeps no state of its own. It passes its seven MutableState
 * objects, which are the camera and restriction types, road level, direction and the menu-expanded
 * flags, straight to PoiReportFormContent. The form therefore reads and writes the same state
 * objects the caller created.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appSurface

/**
 * The same state objects must be passed to every recomposition, because the card does not remember
 * or copy them.
 */
internal class POIReportOptionsCard(
    private val cameraTypeMenuExpanded: MutableState<Boolean>,
    private val cameraType: MutableState<String>,
    private val restrictionType: MutableState<String>,
    private val roadLevelMenuExpanded: MutableState<Boolean>,
    private val roadLevel: MutableState<String>,
    private val directionMenuExpanded: MutableState<Boolean>,
    private val direction: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
        ) {
            // The arguments are passed through one to one by name, so adding a form field means
            // adding it both here and in the constructor.
            PoiReportFormContent(
                cameraTypeMenuExpanded = cameraTypeMenuExpanded,
                cameraType = cameraType,
                restrictionType = restrictionType,
                roadLevelMenuExpanded = roadLevelMenuExpanded,
                roadLevel = roadLevel,
                directionMenuExpanded = directionMenuExpanded,
                direction = direction,
            )
        }
    }
}
