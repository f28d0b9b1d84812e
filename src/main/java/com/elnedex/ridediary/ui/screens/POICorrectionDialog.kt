/*
 * Collects a correction report for one POI and hands it to the caller. Every form value lives in
 * remembered state here: chosen error types, free text, photo URIs, and corrected fields keyed by
 * name. The list items read and write that state. The coordinate picker writes latitude and
 * longitude into the same corrected-fields map, which the submit item passes on.
 */
package com.elnedex.ridediary.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.ui.map.MapLayerPrefs
import java.util.Locale

/** The error types a correction can name (value, label); "location" asks for the right position. */
internal val CORRECTION_ERROR_TYPES = listOf(
    "location" to "位置不准",
    "type" to "类型错误",
    "info" to "信息有误",
    "removed" to "已不存在",
)

/**
 * Correcting [poi] ("纠错"): error types, a description, photos and, for a wrong position, the
 * right one picked on a map; [onSubmit] gets them as POICorrectionDialogSubmitItem hands them on.
 */
@Composable
fun POICorrectionDialog(
    poi: MapPOI,
    onDismiss: () -> Unit,
    onSubmit: (List<String>, String, List<Uri>, Map<String, String>) -> Unit,
) {
    val context = LocalContext.current
    // The error types and corrected fields are observable collections, so the list items recompose
    // as they are edited.
    val selectedTypes = remember { mutableStateListOf<String>() }
    val correctedFields = remember { mutableStateMapOf<String, String>() }
    val description = remember { mutableStateOf("") }
    val selectedUris = remember { mutableStateListOf<Uri>() }
    val showCoordinatePicker = remember { mutableStateOf(false) }
    // GetContent returns one URI per pick. Each pick is appended, so several photos build up over
    // repeated picks, and a cancelled pick (null) changes nothing.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedUris.add(uri)
    }

    // Each form part is its own lazy item. All of them share the state holders above, so the
    // submit item sees the latest edits.
    PoiFormDialog(onDismiss) {
        item { POICorrectionDialogHeaderItem(onDismiss) }
        item { POICorrectionDialogTypesItem(CORRECTION_ERROR_TYPES, selectedTypes, correctedFields, showCoordinatePicker) }
        item { POICorrectionDialogDescriptionItem(description) }
        item { POICorrectionDialogCardItem(selectedUris, imagePickerLauncher, context) }
        item { POICorrectionDialogSubmitItem(selectedTypes, onSubmit, selectedUris, correctedFields, description) }
    }
    // The types item sets showCoordinatePicker. The picker is composed beside the form and is not
    // a list item.
    if (showCoordinatePicker.value) {
        // The picker starts from a previously picked point when there is one, otherwise from the
        // POI itself, and is also given the original position. On confirm, coordinates are stored
        // with six decimals in Locale.ROOT, so the decimal separator is always a dot (31.2304161
        // becomes "31.230416").
        CoordinatePickerDialog(
            initialLat = correctedFields["latitude"]?.toDouble() ?: poi.latitude,
            initialLng = correctedFields["longitude"]?.toDouble() ?: poi.longitude,
            originalLat = poi.latitude,
            originalLng = poi.longitude,
            buildConfigKey = MapLayerPrefs.tiandituKey(context),
            onConfirm = { lat, lng ->
                correctedFields["latitude"] = "%.6f".format(Locale.ROOT, lat)
                correctedFields["longitude"] = "%.6f".format(Locale.ROOT, lng)
                showCoordinatePicker.value = false
            },
            onDismiss = { showCoordinatePicker.value = false },
        )
    }
}
