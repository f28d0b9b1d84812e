package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composer
import com.elnedex.ridediary.model.CreditRankEntry
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack

/**
 * Holds the profile content arguments and two change masks, so the content can be called later
 * through a Composer and Int signature. The fields are PublicUserProfileScreen's parameters in
 * their order, under other names; creditBalance is the screen's default mask.
 */
@Suppress("unused")
internal class PublicUserProfileComposableLambda(
    private val ownerUserId: String,
    private val ownerTracks: List<PublishedTrack>,
    private val canFollow: Boolean,
    private val isFollowing: Boolean,
    private val isMemberSession: Boolean,
    private val stats: Map<String, PublicTrackDetail>,
    private val frequentTags: List<CreditRankEntry>,
    private val vehicle: String?,
    private val hasMoreTracks: Boolean,
    private val showBadges: Boolean,
    private val expanded: Set<String>,
    private val onBack: () -> Unit,
    private val onTrackClick: (String) -> Unit,
    private val onSetUserFollow: (String, Boolean) -> Unit,
    private val onRetry: () -> Unit,
    private val creditBalance: Int,
    private val changedMask: Int,
    private val changedMask2: Int
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Arguments are positional and must follow publicUserProfileContent's parameter order
        // exactly. changedMask and changedMask2 go before the composer and changed value received
        // here.
        publicUserProfileContent(
            ownerUserId,
            ownerTracks,
            canFollow,
            isFollowing,
            isMemberSession,
            stats,
            frequentTags,
            vehicle,
            hasMoreTracks,
            showBadges,
            expanded,
            onBack,
            onTrackClick,
            onSetUserFollow,
            onRetry,
            creditBalance,
            changedMask,
            changedMask2,
            composer,
            changed
        )
    }

}
