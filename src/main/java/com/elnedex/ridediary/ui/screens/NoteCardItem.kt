/*
 * Shows a free-text note field inside a rounded card, as one item of a lazy list. The text lives
 * in a MutableState<String> owned by the caller. The field both reads and writes that state, so
 * the caller sees each accepted edit, and Compose redraws the field when the state changes.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBorder
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

import kotlin.text.take

@Composable
fun LazyItemScope.NoteCardItem(note: MutableState<String>) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionTitle("补充说明（选填）")
            Spacer(Modifier.height(8.dp))
            // The field is controlled: it always shows note.value, so typed text appears only
            // after onValueChange writes it back into the state.
            OutlinedTextField(
                value = note.value,
                // The note is capped at 500 characters
                onValueChange = { note.value = it.take(500) },
                modifier = Modifier.fillMaxWidth().height(80.dp),
                placeholder = { Text("测量时路况、电子眼形态等", color = appTextSecondary) },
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
