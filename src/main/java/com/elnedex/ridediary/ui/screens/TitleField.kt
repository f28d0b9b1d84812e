/*
 * Shows a single-line, editable title field whose text lives in a caller-owned string state, which
 * is read and written through private helpers.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun TitleField(titleState: MutableState<String>) {
    OutlinedTextField(
        value = getTitle(titleState),
        onValueChange = { value ->
            // Titles are capped at 50 characters
            val truncated = value.take(50)
            setTitle(titleState, truncated)
        },
        label = { TitleLabel() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

private fun getTitle(titleState: MutableState<String>): String = titleState.value

private fun setTitle(titleState: MutableState<String>, title: String) {
    titleState.value = title
}

/**
 * The label is a fixed literal, not a string resource.
 */
@Composable
private fun TitleLabel() {
    Text("路线标题")
}
