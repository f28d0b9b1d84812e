/*
 * Gathers a note and on-site photos for verifying a camera and hands them to onSubmit. The note
 * text and the picked URIs are remembered here and passed to the form items, so the submit item
 * reads whatever the note and photo items changed.
 */
package com.elnedex.ridediary.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Verifying a camera ("我也拍到了"): an optional note and on-site photos, handed to [onSubmit]. */
@Composable
fun POIVerifyDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (List<Uri>, String) -> Unit,
) {
    val context = LocalContext.current
    val note = remember { mutableStateOf("") }
    val selectedUris = remember { mutableStateListOf<Uri>() }
    // A cancelled pick returns null and is ignored; each pick appends, so picking the same image
    // twice lists it twice.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedUris.add(uri)
    }

    PoiFormDialog(onDismiss) {
        item { VerifyCameraRowItem(onDismiss) }
        item { NoteCardItem(note) }
        item { PhotoPickerItem(selectedUris, true, imagePickerLauncher, context) }
        item { POIVerifyItemContent(submitting, selectedUris, note, onSubmit).invoke(this) }
    }
}
