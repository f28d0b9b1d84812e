/*
 * Draws a button that turns auto-upload on and then dismisses the upload prompt, with its height
 * held to at least the theme's minimum button height.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.elnedex.ridediary.ui.theme.appButtonMinHeight

private class DiaryAutoUploadButton(
    private val onToggleAutoUpload: (Boolean) -> Unit,
    private val onDismissAutoUploadPrompt: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The toggle call runs before the dismiss call, so the setting changes before the prompt
        // closes; this button always passes true and never turns auto-upload off.
        Button(
            onClick = {
                onToggleAutoUpload(true)
                onDismissAutoUploadPrompt()
            },
            modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
            content = DiaryAutoUploadLabel,
        )
    }
}

// The label of the button that turns auto-upload on.
private val DiaryAutoUploadLabel: @Composable RowScope.() -> Unit = { Text("开启自动上传") }
