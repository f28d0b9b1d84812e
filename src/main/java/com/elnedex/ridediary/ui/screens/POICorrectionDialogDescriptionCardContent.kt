/*
 * Renders the optional notes section of the correction form: a section title, an 8 dp gap, then a
 * fixed-height outlined text field bound to a MutableState<String> that the caller owns. Whatever
 * the user types is written into that state, so the caller reads the notes back from it.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.elnedex.ridediary.ui.theme.appTextPrimary

/**
 * Holds no state of its own. Each edit replaces description.value with at most its first 500
 * characters, so a 520-character paste is stored and shown as only the first 500.
 */
@Composable
fun ColumnScope.POICorrectionDialogDescriptionCardContent(description: MutableState<String>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 说明
        SectionTitle("补充说明（选填）")

        // Keeps the title from touching the 120 dp input box below it.
        Spacer(Modifier.height(8.dp))

        // Input is capped at 500 characters
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it.take(500) },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            placeholder = { Text("请描述具体问题") },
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
