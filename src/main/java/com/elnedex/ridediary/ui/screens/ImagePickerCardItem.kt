/*
 * Renders one lazy-list item as a card with 12 dp rounded corners and the appSurface container
 * colour. Its body is ImagePickerCardContent, which receives the selected-URI list, the picker
 * launcher and the context exactly as given.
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
fun LazyItemScope.ImagePickerCardItem(
    selectedUris: SnapshotStateList<Uri>,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri>,
    context: Context,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // The SnapshotStateList is passed by reference, so this card and its caller share one
        // list, and a change to it recomposes whatever reads it.
        ImagePickerCardContent(selectedUris, imagePickerLauncher, context)
    }
}
