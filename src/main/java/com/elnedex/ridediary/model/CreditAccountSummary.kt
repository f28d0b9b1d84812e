/*
 * Holds a user's credit balance with lifetime earned and spent totals, as whole numbers.
 */
package com.elnedex.ridediary.model

data class CreditAccountSummary(
    val userId: String,
    val balance: Int,
    val totalEarned: Int,
    val totalSpent: Int
)
