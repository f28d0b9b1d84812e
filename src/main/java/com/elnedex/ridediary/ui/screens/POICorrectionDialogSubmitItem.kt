/*
 * Renders the submit button at the end of the POI correction dialog's lazy list, after an 8dp gap.
 * The button reads the dialog's shared state holders only when it is clicked, and it stays
 * disabled while no type is selected.
 */
package com.elnedex.ridediary.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.R
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appButtonMinHeight

@Composable
internal fun LazyItemScope.POICorrectionDialogSubmitItem(
    selectedTypes: SnapshotStateList<String>,
    onSubmit: (List<String>, String, List<Uri>, Map<String, String>) -> Unit,
    selectedUris: SnapshotStateList<Uri>,
    correctedFields: SnapshotStateMap<String, String>,
    description: MutableState<String>
) {
    Spacer(modifier = Modifier.height(8.dp))
    // The lambda is remembered with onSubmit as its only key, yet it still submits current data,
    // because it captures the state holders themselves and reads them at click time. toList and
    // toMap pass onSubmit copies, so later edits to the dialog's state don't change what was
    // submitted.
    Button(
        onClick = remember(onSubmit) {
            { onSubmit(selectedTypes.toList(), description.value, selectedUris.toList(), correctedFields.toMap()) }
        },
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight),
        enabled = selectedTypes.isNotEmpty(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan)
    ) {
        // The icon has no content description because the Text beside it already labels the button
        // for accessibility services.
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(id = R.string.btn_submit_correction))
    }
}
