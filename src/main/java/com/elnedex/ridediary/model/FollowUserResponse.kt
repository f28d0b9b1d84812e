/*
 * Carries an owner's follower and following counts, follow state and tracks.
 */
package com.elnedex.ridediary.model

data class FollowUserResponse(
    val ownerUserId: String,
    val ownerFollowingCount: Int,
    val ownerFollowerCount: Int,
    val isFollowingOwner: Boolean,
    val tracks: List<PublishedTrack>
)
