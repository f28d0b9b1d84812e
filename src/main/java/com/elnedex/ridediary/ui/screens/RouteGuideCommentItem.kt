/*
 * Draws the comment-entry row of a route guide list, using three caller-owned mutable states for
 * the draft text and the reply target. Members get a comment editor whose submit and cancel
 * actions reset all three states, and guests see a read-only notice.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.components.CommentEditor
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * The three MutableState fields belong to the caller, so clearing them here also clears the draft
 * and reply target anywhere else that reads them.
 */
internal class RouteGuideCommentItem(
    private val isMemberSession: Boolean,
    private val isMutating: Boolean,
    private val onSubmitComment: (String, String?) -> Unit,
    private val commentText: MutableState<String>,
    private val replyTargetId: MutableState<String?>,
    private val replyTargetName: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With no member session no editor is built, so guests cannot send a submit call.
        if (isMemberSession) {
            CommentEditor(
                value = commentText.value,
                enabled = !isMutating,
                onValueChange = remember { { value: String -> commentText.value = value } },
                onSubmit = remember(onSubmitComment) {
                    {
                        // The text and reply target are read before any state is cleared, so the
                        // callback gets the draft as typed. Clearing first would send an empty
                        // string and a null target.
                        onSubmitComment(commentText.value, replyTargetId.value)
                        commentText.value = ""
                        replyTargetId.value = null
                        replyTargetName.value = null
                    }
                },
                replyingToName = replyTargetName.value,
                onCancelReply = remember {
                    {
                        // Cancelling a reply drops the draft text as well as the target, so a
                        // half-typed reply does not become a top-level comment.
                        replyTargetId.value = null
                        replyTargetName.value = null
                        commentText.value = ""
                    }
                },
            )
        } else {
            // Guests get a small secondary-coloured notice in place of the editor.
            Text("游客模式可查看评论，登录会员后可发表评论。", color = appTextSecondary, fontSize = 12.sp)
        }
    }
}
