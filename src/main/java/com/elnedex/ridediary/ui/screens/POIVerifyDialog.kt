package com.elnedex.ridediary.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.ui.components.ApplyDialogNavigationBarBackground
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing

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
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedUris.add(uri)
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties()) {
        ApplyDialogNavigationBarBackground()
        Box(Modifier.fillMaxSize().background(appBackground).systemBarsPadding()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
            ) {
                item { VerifyCameraRowItem(onDismiss) }
                item { NoteCardItem(note) }
                item { PhotoPickerItem(selectedUris, true, imagePickerLauncher, context) }
                item { POIVerifyItemContent(submitting, selectedUris, note, onSubmit).invoke(this) }
            }
        }
    }
}
