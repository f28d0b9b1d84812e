/*
 * One ranking row, pairing a rank and display name with a user's credit figures.
 */
package com.elnedex.ridediary.model

data class CreditRankEntry(
    val rank: Int,
    val userId: String,
    val displayName: String,
    val balance: Int,
    val totalEarned: Int,
    val totalSpent: Int
)
