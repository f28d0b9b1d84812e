/*
 * Wraps the notes section in a 12 dp rounded card with the app surface color, as one lazy-list
 * item. The same description state object is passed straight through, so edits land in the
 * caller's state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
fun LazyItemScope.POICorrectionDialogDescriptionItem(description: MutableState<String>) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        POICorrectionDialogDescriptionCardContent(description = description)
    }
}
