/*
 * Adapts deleteComment into a (String) -> Unit callback, passing the comment id through unchanged.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class DeleteCommentReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(commentId: String) {
        owner.deleteComment(commentId)
    }
}
