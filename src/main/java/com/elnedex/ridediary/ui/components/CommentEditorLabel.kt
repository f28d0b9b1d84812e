/*
 * Shows the reply label when a reply-target name is given, otherwise the post-comment label.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CommentEditorLabel(replyingToName: String?) {
    Text(if (replyingToName != null) "回复" else "发布评论")
}
