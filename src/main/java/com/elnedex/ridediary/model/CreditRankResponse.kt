/*
 * Wraps the list of ranking entries, keeping them in the order given.
 */
package com.elnedex.ridediary.model

data class CreditRankResponse(
    val entries: List<CreditRankEntry>
)
