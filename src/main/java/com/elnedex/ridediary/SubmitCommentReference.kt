package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Lets the UI pass submitComment as a callback; comment may be null.
 */
private class SubmitCommentReference(private val owner: RideDiaryViewModel) : (String, String?) -> Unit {
    override fun invoke(trackId: String, comment: String?) {
        owner.submitComment(trackId, comment)
    }
}
