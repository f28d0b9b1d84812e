/*
 * Lists a ride's text annotations and, when editing is allowed, drives two dialogs from local
 * state. Tapping 编辑 copies the annotation into editing and its body into editText; tapping 删除 sets
 * deleting. Each dialog shows while its state is non-null and clears that state on confirm, cancel
 * or dismiss. The change itself is left to onUpdate or onDelete, and the updated list comes back
 * through annotations.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDate

/**
 * The annotations of a local ride, numbered in the order given (the map markers use the same
 * numbers). Own rides can edit an annotation's text (onUpdate(id, text)) or delete it (onDelete(id));
 * downloaded rides and rides locked to another member only show them.
 */
@Composable
internal fun TrackAnnotationCard(
    annotations: List<LocalTrackAnnotation>,
    isDownloaded: Boolean,
    isLocked: Boolean,
    onUpdate: (String, String) -> Unit,
    onDelete: (String) -> Unit
) {
    // Either flag alone makes the card read-only: no edit or delete buttons are composed, so
    // neither dialog can open.
    val canEdit = !isDownloaded && !isLocked
    // The dialogs use the annotation captured when its button was tapped, so its id and original
    // body stay fixed while the dialog is open.
    var editing by remember { mutableStateOf<LocalTrackAnnotation?>(null) }
    // Seeded with the annotation's body when the dialog opens, so the field starts from the
    // current text rather than from an earlier edit.
    var editText by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<LocalTrackAnnotation?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurfaceAlt)
    ) {
        Column(modifier = Modifier.padding(appCardPadding), verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
            Text("文字标注", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            if (annotations.isEmpty()) {
                Text("暂无标注", color = appTextSecondary, fontSize = 12.sp)
            }
            annotations.forEachIndexed { index, annotation ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Numbers start at 1 and follow list order, so the caller's ordering
                        // decides which number each annotation gets.
                        Text("${index + 1}. ${annotation.body}", color = appTextPrimary, fontSize = 13.sp)
                        Text(formatDate(annotation.createdAt), color = appTextSecondary, fontSize = 11.sp)
                    }
                    if (canEdit) {
                        // editText is set before editing in the same click, so the dialog's first
                        // frame already holds the body.
                        TextButton(onClick = { editText = annotation.body; editing = annotation }) { Text("编辑", fontSize = 12.sp) }
                        TextButton(onClick = { deleting = annotation }) { Text("删除", color = appAccentRed, fontSize = 12.sp) }
                    }
                }
            }
        }
    }

    // Save is enabled only for non-blank text that differs from the body after trimming. With body
    // "路口", typing "路口 " leaves it disabled. onUpdate receives the trimmed text, and the dialog
    // closes without waiting for any result.
    editing?.let { annotation ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                Button(
                    onClick = {
                        onUpdate(annotation.id, editText.trim())
                        editing = null
                    },
                    enabled = editText.isNotBlank() && editText.trim() != annotation.body
                ) { Text("保存") }
            },
            dismissButton = { OutlinedButton(onClick = { editing = null }) { Text("取消") } },
            title = { Text("编辑标注") },
            text = {
                OutlinedTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4
                )
            }
        )
    }

    // Deletion asks once more and shows the body being removed. Confirming calls onDelete with the
    // id and closes the dialog straight away.
    deleting?.let { annotation ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                Button(
                    onClick = {
                        onDelete(annotation.id)
                        deleting = null
                    }
                ) { Text("确认删除") }
            },
            dismissButton = { OutlinedButton(onClick = { deleting = null }) { Text("取消") } },
            title = { Text("删除标注") },
            text = { Text(annotation.body) }
        )
    }
}
