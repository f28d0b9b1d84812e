/*
 * Confirm button that deletes the comment given by commentId, then clears the caller's
 * pending-delete state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The caller owns pendingDeleteCommentId. This button only writes null to it, and does so after
 * the delete callback has run.
 */
@Composable
/**
 * 删除评论确认按钮。
 */
fun DetailScreenDeleteButton(onDeleteComment: (String) -> Unit, commentId: String, pendingDeleteCommentId: MutableState<String?>) {
    // 点击时删除评论，并清空待删除ID以关闭确认弹窗。
    Button(
        onClick = {
            onDeleteComment(commentId)
            pendingDeleteCommentId.value = null
        },
        content = { Text("删除") }
    )
}
