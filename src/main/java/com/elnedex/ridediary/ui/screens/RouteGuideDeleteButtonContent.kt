/*
 * Draws the confirm button of a comment-deletion prompt. A click passes the stored comment id to
 * onDeleteComment and then sets the shared pending-deletion state to null, which the owner of that
 * state can read to close the prompt.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RouteGuideDeleteButtonContent(
  internal val onDeleteComment: (String) -> Unit,
  internal val commentId: String,
  internal val pendingDeleteCommentId: MutableState<String?>,
) {
  // Confirm button: deletes the comment and clears the pending deletion
  @Composable
  operator fun invoke() {
    // The callback runs before the state is cleared, and it receives the id captured when the
    // instance was built.
    Button(onClick = {
        onDeleteComment.invoke(commentId)
        pendingDeleteCommentId.value = null
      }, content = { Text(text = "\u5220\u9664") })
  }
}
