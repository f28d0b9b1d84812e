/*
 * Holds one bug feedback entry with its admin status and reply thread.
 */
package com.elnedex.ridediary.model

data class BugFeedbackItem(
    val id: String,
    val description: String,
    val adminStatus: String,
    val createdAt: String,
    val replies: List<BugFeedbackReply>,
)
