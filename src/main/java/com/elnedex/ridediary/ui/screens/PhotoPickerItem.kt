/*
 * Wraps the photo-picking section in a rounded, surface-coloured card and passes every argument
 * straight through. The selected Uri list is a snapshot state list shared with the caller, so
 * changes made through it recompose readers on both sides.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.PhotoPickerItem(
    selectedUris: SnapshotStateList<Uri>,
    isCamera: Boolean,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // The isCamera flag is handed on under the parameter name isCameraInitialized.
        PhotoPickerSection(
            selectedUris = selectedUris,
            isCameraInitialized = isCamera,
            imagePickerLauncher = imagePickerLauncher,
            context = context
        )
    }
}
