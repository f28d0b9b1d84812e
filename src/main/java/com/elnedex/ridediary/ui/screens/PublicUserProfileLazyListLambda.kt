/*
 * Holds the data and callbacks for a public profile list. When invoked with a LazyListScope, it
 * passes them all by name to publicUserProfileLazyContent, with the scope as the argument named
 * it. Because it implements Function1<LazyListScope, Unit>, an instance can be passed to a
 * LazyListScope.() -> Unit parameter, since that is the same function type. Unlike the
 * screen-level holder, its tags are plain strings and track clicks carry the whole PublishedTrack.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack

@Suppress("unused")
internal class PublicUserProfileLazyListLambda(
    private val recentTracks: List<PublishedTrack>,
    private val frequentTags: List<String>,
    private val onBack: () -> Unit,
    private val firstTrack: PublishedTrack?,
    private val canFollow: Boolean,
    private val onSetUserFollow: (String, Boolean) -> Unit,
    private val ownerUserId: String,
    private val isFollowing: Boolean,
    private val isMemberSession: Boolean,
    private val displayName: String,
    private val vehicle: String?,
    private val creditBalance: Int,
    private val hasMoreTracks: Boolean,
    private val trackDetailsById: Map<String, PublicTrackDetail>,
    private val onTrackClick: (PublishedTrack) -> Unit,
    private val localTrackIds: Set<String>,
    private val isLoading: Boolean,
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * Runs every time the builder is invoked. The references it forwards are fixed at
     * construction, so new values from the caller reach the list only through a new instance.
     */
    override fun invoke(scope: LazyListScope) {
        publicUserProfileLazyContent(
            recentTracks = recentTracks,
            frequentTags = frequentTags,
            onBack = onBack,
            firstTrack = firstTrack,
            canFollow = canFollow,
            onSetUserFollow = onSetUserFollow,
            ownerUserId = ownerUserId,
            isFollowing = isFollowing,
            isMemberSession = isMemberSession,
            displayName = displayName,
            vehicle = vehicle,
            creditBalance = creditBalance,
            hasMoreTracks = hasMoreTracks,
            trackDetailsById = trackDetailsById,
            onTrackClick = onTrackClick,
            localTrackIds = localTrackIds,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            onLoadMore = onLoadMore,
            it = scope
        )
    }

}
