/*
 * Holds one message in a feedback reply thread; senderName may be null.
 */
package com.elnedex.ridediary.model

data class BugFeedbackReply(
    val id: String,
    val senderType: String,
    val senderName: String?,
    val message: String,
    val createdAt: String,
)
