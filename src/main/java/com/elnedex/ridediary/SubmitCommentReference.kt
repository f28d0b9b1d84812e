package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Lets the UI pass submitComment as a callback; the parent comment id may be null.
 */
internal class SubmitCommentReference(private val owner: RideDiaryViewModel) : (String, String?) -> Unit {
    override fun invoke(body: String, parentId: String?) {
        owner.submitComment(body, parentId)
    }
}
