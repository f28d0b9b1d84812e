/*
 * Wraps the POI correction dialog's card body in a Material3 card with 12dp rounded corners and
 * the app surface colour, for use as one item of a lazy list.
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
internal fun LazyItemScope.POICorrectionDialogCardItem(
    selectedUris: SnapshotStateList<Uri>,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // The same SnapshotStateList instance is passed on, so any change made to it inside the
        // content is seen by every other holder of this list, such as the submit item.
        POICorrectionDialogCardContent(selectedUris, imagePickerLauncher, context)
    }
}
