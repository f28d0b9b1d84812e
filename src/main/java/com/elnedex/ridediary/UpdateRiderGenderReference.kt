/*
 * Adapts updateRiderGender into a (String) -> Unit callback, passing the gender string through as
 * given.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class UpdateRiderGenderReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(gender: String) {
        owner.updateRiderGender(gender)
    }
}
