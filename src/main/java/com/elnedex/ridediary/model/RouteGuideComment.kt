/*
 * One comment on a guide; the three reply fields default to null, so callers can omit them when
 * the comment has no parent.
 */
package com.elnedex.ridediary.model

data class RouteGuideComment(
    val id: String,
    val guideId: String,
    val userId: String,
    val displayName: String,
    val body: String,
    val createdAt: String,
    val parentId: String? = null,
    val replyToUserId: String? = null,
    val replyToDisplayName: String? = null
)
