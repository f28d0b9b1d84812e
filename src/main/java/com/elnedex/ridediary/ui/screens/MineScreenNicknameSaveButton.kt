/*
 * Sends the nickname draft to onUpdateDisplayName exactly as typed, with no trimming or empty
 * check, and then hides the editor by clearing showsNicknameEditor in the caller's state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MineScreenNicknameSaveButton(
    onUpdateDisplayName: (String) -> Unit,
    nicknameDraft: MutableState<String>,
    showsNicknameEditor: MutableState<Boolean>,
) {
    Button(
        onClick = {
            onUpdateDisplayName(nicknameDraft.value)
            showsNicknameEditor.value = false
        },
        content = {
            Text("保存")
        },
    )
}
