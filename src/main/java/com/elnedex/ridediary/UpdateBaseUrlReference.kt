/*
 * Lets the UI pass updateBaseUrl as a callback; the entered value is forwarded unchanged.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class UpdateBaseUrlReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        owner.updateBaseUrl(value)
    }
}
