/*
 * Forwards content type, id, then reason to reportContent; all are strings, so the order must
 * match.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class ReportContentReference(private val owner: RideDiaryViewModel) : (String, String, String) -> Unit {
    override fun invoke(contentType: String, contentId: String, reason: String) {
        owner.reportContent(contentType, contentId, reason)
    }
}
