/*
 * Exposes reopenGuestDataMigrationPrompt as a no-argument callback for the UI to call.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class ReopenGuestDataMigrationPromptReference(private val owner: RideDiaryViewModel) : () -> Unit {
    override fun invoke() {
        owner.reopenGuestDataMigrationPrompt()
    }
}
