/*
 * Carries a correction's id, review status and submission time, each null by default.
 */
package com.elnedex.ridediary.model

data class CorrectionStatus(
    val correctionId: String? = null,
    val reviewStatus: String? = null,
    val submittedAt: String? = null
)
