/*
 * Wraps the feedback card body in a Material 3 Card with 12dp rounded corners and the app surface
 * color, for use as a lazy list item.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.MineBugFeedbackDialogCardItem() {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // Card's content lambda runs in ColumnScope, which satisfies this function's ColumnScope
        // receiver.
        MineBugFeedbackDialogCardContent()
    }
}
