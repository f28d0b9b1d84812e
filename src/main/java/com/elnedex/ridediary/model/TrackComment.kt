/*
 * Holds one comment on a track, with its author, body text and creation time kept as a string.
 */
package com.elnedex.ridediary.model

/**
 * parentId, replyToUserId and replyToDisplayName default to null when a caller leaves them out.
 */
data class TrackComment(
    val id: String,
    val trackId: String,
    val userId: String,
    val displayName: String,
    val body: String,
    val createdAt: String,
    val parentId: String? = null,
    val replyToUserId: String? = null,
    val replyToDisplayName: String? = null
)
