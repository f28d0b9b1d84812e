/*
 * Wraps a single credit account summary, which is required and never null.
 */
package com.elnedex.ridediary.model

data class CreditAccountResponse(
    val account: CreditAccountSummary
)
