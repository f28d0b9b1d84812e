/*
 * Builds the shared pieces of the POI forms and the small state setters their flows call.
 * PoiFormDialog frames a form as a full-screen dialog whose items come from the caller's
 * LazyListScope builder. The photo sections read a SnapshotStateList of picked URIs that the
 * caller's picker launcher fills. The correction type list toggles keys in a shared selection list
 * and reads chosen coordinates from a shared map. The setters only write the state objects they
 * are given, so recomposition follows wherever those states are read.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.ui.components.ApplyDialogNavigationBarBackground
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

// Pieces shared by the POI report, verify and correction forms: their state accessors, small
// labels, the photo sections and the correction's error-type list.

/** The verify and correction dialogs' frame, as POIReportDialog's: a full-screen list of the form's items. */
@Composable
internal fun PoiFormDialog(onDismiss: () -> Unit, content: LazyListScope.() -> Unit) {
    // The Box fills the dialog with the app background and pads for the system bars, so the list
    // items stay clear of the status and navigation bars.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties()) {
        ApplyDialogNavigationBarBackground()
        Box(Modifier.fillMaxSize().background(appBackground).systemBarsPadding()) {
            // The builder goes straight to LazyColumn, so items appear in the order the caller
            // declares them; top padding is zero while 16dp stays below the last item.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
                content = content,
            )
        }
    }
}

/**
 * These extensions only read or assign value; an assignment from a click handler recomposes
 * whatever reads the state.
 */
internal fun MutableState<String>.getRoadName(): String = value

internal fun MutableState<String>.setRoadName(roadName: String) {
    value = roadName
}

internal fun MutableState<String>.setDirection(direction: String) {
    value = direction
}

internal fun MutableState<Boolean>.setDirectionMenuExpanded(expanded: Boolean) {
    value = expanded
}

@Composable
internal fun RoadNamePlaceholder() {
    Text("例如：XX路与XX路交叉口", color = appTextSecondary, fontSize = 14.sp)
}

@Composable
internal fun DirectionOptionLabel(label: String) {
    Text(label)
}

/** Picked photos with an add button; the title names on-site photos for a camera. */
@Composable
internal fun PhotoPickerSection(
    selectedUris: SnapshotStateList<Uri>,
    isCameraInitialized: Boolean,
    imagePickerLauncher: ActivityResultLauncher<String>,
    context: Context,
) {
    // Every picked URI gets a thumbnail and the add button always stays, so picks accumulate;
    // nothing in this section removes one.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The verify dialog passes true and gets 现场照片; ImagePickerCardContent passes false and
        // gets 照片.
        SectionTitle(if (isCameraInitialized) "现场照片" else "照片")
        selectedUris.forEach { uri -> PhotoThumbnail(uri, context) }
        OutlinedButton(onClick = { imagePickerLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
            Text("添加照片", color = appTextPrimary)
        }
    }
}

/**
 * The non-camera variant: the same section with the plain title.
 */
@Composable
internal fun ImagePickerCardContent(
    selectedUris: SnapshotStateList<Uri>,
    imagePickerLauncher: ActivityResultLauncher<String>,
    context: Context,
) = PhotoPickerSection(selectedUris, false, imagePickerLauncher, context)

/** Photos of a correction: once some are picked they can be picked again or cleared. */
@Composable
internal fun POICorrectionDialogCardContent(
    selectedUris: SnapshotStateList<Uri>,
    imagePickerLauncher: ActivityResultLauncher<String>,
    context: Context,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("照片（选填）")
        // With no photos only the add button shows; once one is picked, the two actions below
        // replace it.
        if (selectedUris.isEmpty()) {
            OutlinedButton(onClick = { imagePickerLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                Text("添加照片", color = appTextPrimary)
            }
        } else {
            selectedUris.forEach { uri -> PhotoThumbnail(uri, context) }
            Row {
                // Clearing first means the next pick replaces the earlier photos instead of adding
                // to them.
                TextButton(
                    onClick = { selectedUris.clear(); imagePickerLauncher.launch("image/*") },
                    content = POICorrectionDialogLambdas.lambda4,
                )
                // Clears every pick, which brings the add button back.
                TextButton(onClick = { selectedUris.clear() }, content = POICorrectionDialogLambdas.lambda5)
            }
        }
    }
}

/**
 * The error types of a correction, each ticked on or off. A wrong position is corrected on the
 * coordinate picker, whose choice shows here.
 */
@Composable
internal fun POICorrectionDialogTypesCardContent(
    errorTypes: List<Pair<String, String>>,
    selectedTypes: SnapshotStateList<String>,
    correctedFields: SnapshotStateMap<String, String>,
    showCoordinatePicker: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp)) {
        SectionTitle("错误类型")
        errorTypes.forEach { (key, label) ->
            val toggle = { if (key in selectedTypes) selectedTypes.remove(key) else selectedTypes.add(key) }
            Row(Modifier.fillMaxWidth().clickable { toggle() }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = key in selectedTypes, onCheckedChange = { toggle() })
                Text(label, color = appTextPrimary, fontSize = 14.sp)
            }
        }
        // The button shows only while "location" is ticked; unticking it hides the button but
        // leaves correctedFields as they are.
        if ("location" in selectedTypes) {
            OutlinedButton(onClick = { showCoordinatePicker.value = true }, modifier = Modifier.fillMaxWidth()) {
                // Both coordinates must be present to show them; with only one, the map prompt
                // shows instead. For example, latitude 30.5 and longitude 114.3 display as
                // 正确位置：30.5, 114.3.
                val lat = correctedFields["latitude"]
                val lng = correctedFields["longitude"]
                Text(if (lat != null && lng != null) "正确位置：$lat, $lng" else "在地图上选择正确位置", color = appTextPrimary)
            }
        }
    }
}

// State accessors of the POI map's selection, report and verify flows.

internal fun setSelectedPoi(state: MutableState<MapPOI?>, poi: MapPOI?) {
    // Passing null clears the selected POI; the setters below likewise only assign value.
    state.value = poi
}

/**
 * Returns whatever MapView the state holds, or null when none is stored.
 */
internal fun getMapViewRef(state: MutableState<MapView?>): MapView? = state.value

internal fun setPois(state: MutableState<List<MapPOI>>, pois: List<MapPOI>) {
    state.value = pois
}

internal fun setVerifying(state: MutableState<Boolean>, verifying: Boolean) {
    state.value = verifying
}

internal fun setReporting(state: MutableState<Boolean>, reporting: Boolean) {
    state.value = reporting
}

internal fun setShowReportDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

/**
 * A null location clears the pending report point.
 */
internal fun setPendingReportLocation(state: MutableState<GeoPoint?>, location: GeoPoint?) {
    state.value = location
}
