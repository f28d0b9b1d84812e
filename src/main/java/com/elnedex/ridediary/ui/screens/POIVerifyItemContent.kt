/*
 * Builds the lazy-list item that closes the POI verification form: an 8dp spacer, then a
 * full-width cyan submit button. The caller owns the selected URIs and the note state and hands
 * them in, along with the submitting flag and the onSubmit callback. The button is disabled while
 * submitting is true, which blocks repeat taps. Its label comes from POIVerifyButtonContent.
 */
package com.elnedex.ridediary.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appButtonMinHeight

internal class POIVerifyItemContent(
    private val submitting: Boolean,
    private val selectedUris: SnapshotStateList<Uri>,
    private val note: MutableState<String>,
    private val onSubmit: (List<Uri>, String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val note = note
        val selectedUris = selectedUris
        val onSubmit = onSubmit
        val submitting = submitting
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { onSubmit(selectedUris.toList(), note.value) },
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = appButtonMinHeight),
            enabled = !submitting,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
            content = { POIVerifyButtonContent(submitting).invoke(this) },
        )
    }
}
