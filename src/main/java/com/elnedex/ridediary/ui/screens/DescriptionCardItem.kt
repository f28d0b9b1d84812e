/*
 * Renders a card holding an optional free-text field whose text lives in a caller-owned
 * MutableState. Each edit is clipped and written back to that state, and the field reads its value
 * from it on recomposition. As an extension on LazyItemScope, it can only be called from inside a
 * lazy list item block.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBorder
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary

/**
 * POIReportDialog 的补充说明 Card 内容
 */
@Composable
internal fun LazyItemScope.DescriptionCardItem(
    description: MutableState<String>
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // The positional arguments map to modifier, vertical arrangement and horizontal alignment,
        // so the children stack from the top and align to the start edge.
        Column(
            Modifier.padding(16.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            // The heading marks the notes as optional, so an empty description is an accepted
            // value.
            SectionTitle(text = "补充说明（选填）")
            Spacer(modifier = Modifier.height(8.dp))
            // Input is capped by take(500): pasting 620 characters stores only the first 500, and
            // shorter text passes unchanged. The height is fixed at 100dp, and the empty
            // placeholder lambda shows no hint text.
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it.take(500) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp),
                placeholder = { },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = appTextPrimary,
                    unfocusedTextColor = appTextPrimary,
                    cursorColor = appAccentCyan,
                    focusedBorderColor = appAccentCyan,
                    unfocusedBorderColor = appBorder
                )
            )
        }
    }
}
