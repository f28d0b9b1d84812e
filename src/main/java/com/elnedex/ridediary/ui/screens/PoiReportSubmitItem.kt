/*
 * Renders the submit button at the bottom of a POI report form as part of a lazy list item. The
 * class keeps references to the form's Compose state holders, so edits made elsewhere in the form
 * show up here. invoke reads them on each recomposition to decide whether the button is enabled.
 * On click, it passes their current values to onSubmit. Both the check and the submission take the
 * city from customCity when showCustomCityInput is true, otherwise from city.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appButtonMinHeight

/**
 * Holds the submission flags and callback plus shared state references; nothing here writes back
 * to the form state.
 */
internal class PoiReportSubmitItem(
    private val submitting: Boolean,
    private val isCamera: Boolean,
    private val context: Context,
    private val onSubmit: (poiType: String, city: String, restrictionType: String, cameraType: String, roadLevel: String, roadName: String, direction: String, description: String, imageUris: List<Uri>) -> Unit,
    showCustomCityInput: MutableState<Boolean>,
    customCity: MutableState<String>,
    city: MutableState<String>,
    roadName: MutableState<String>,
    cameraType: MutableState<String>,
    restrictionType: MutableState<String>,
    selectedUris: SnapshotStateList<Uri>,
    poiType: MutableState<String>,
    roadLevel: MutableState<String>,
    direction: MutableState<String>,
    description: MutableState<String>
) {

    /**
     * These fields store the constructor's state holders as they are, so reading .value inside
     * invoke always gives the latest form input.
     */
    private val showCustomCityInput: MutableState<Boolean> = showCustomCityInput
    private val customCity: MutableState<String> = customCity
    private val city: MutableState<String> = city
    private val roadName: MutableState<String> = roadName
    private val cameraType: MutableState<String> = cameraType
    private val restrictionType: MutableState<String> = restrictionType
    private val selectedUris: SnapshotStateList<Uri> = selectedUris
    private val poiType: MutableState<String> = poiType
    private val roadLevel: MutableState<String> = roadLevel
    private val direction: MutableState<String> = direction
    private val description: MutableState<String> = description

    @Composable
    fun invoke(lazyItemScope: LazyItemScope) {
        // An 8dp gap separates the button from the item above it.
        Spacer(modifier = Modifier.height(8.dp))
        val shape = RoundedCornerShape(12.dp)
        val buttonColors = ButtonDefaults.buttonColors(containerColor = appAccentCyan)
        Button(
            onClick = {
                val cityToSubmit = if (showCustomCityInput.value) customCity.value else city.value
                if (cityToSubmit.isNotBlank()) {
                    // Only a non-blank city is stored, and it is stored before onSubmit is called
                    // with a list copy of selectedUris.
                    PoiCityPrefs.save(context, cityToSubmit)
                }
                onSubmit(poiType.value, cityToSubmit, restrictionType.value, cameraType.value, roadLevel.value, roadName.value, direction.value, description.value, selectedUris.toList())
            },
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight),
            enabled = !submitting && run {
                // This uses the same city choice as onClick, so the check matches what would be
                // sent.
                val currentCityForCheck = if (showCustomCityInput.value) customCity.value else city.value
                // && binds tighter than ||, so the camera rule reads: city and road set, and then
                // either a type other than the two listed or a non-blank restrictionType.
                if (isCamera) {
                    // Snap points and checkpoints also require a restriction type
                    currentCityForCheck.isNotBlank() && roadName.value.isNotBlank() &&
                        (cameraType.value != "snap_point" && cameraType.value != "checkpoint" || restrictionType.value.isNotBlank())
                } else {
                    // Non-camera reports need only a non-blank city and road name.
                    currentCityForCheck.isNotBlank() && roadName.value.isNotBlank()
                }
            },
            shape = shape,
            colors = buttonColors
        ) {
            // The label switches to the in-progress text while submitting is true.
            Text(
                text = if (submitting) "提交中..." else "提交上报",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
