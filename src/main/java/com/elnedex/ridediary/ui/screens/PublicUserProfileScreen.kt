package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.CreditRankEntry
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
fun PublicUserProfileScreen(
    ownerUserId: String,
    profileTracks: List<PublishedTrack>,
    hasMoreTracks: Boolean,
    showEmptyTip: Boolean,
    isLoadingMoreTracks: Boolean,
    trackDetailsById: Map<String, PublicTrackDetail>,
    creditRankEntries: List<CreditRankEntry>,
    currentUserId: String?,
    showEmptyState: Boolean,
    isRefreshing: Boolean,
    followedUserIds: Set<String> = emptySet(),
    onBack: () -> Unit,
    onTrackSelected: (String) -> Unit,
    onSetUserFollow: (String, Boolean) -> Unit,
    onLoadMoreProfileTracks: () -> Unit
) {
    // Sorted newest first so `first` is the latest track, whose owner fields feed the header.
    // Recomputed only when the owner or the track list changes.
    val tracks = remember(ownerUserId, profileTracks) {
        profileTracks.sortedByDescending { it.publishedAt }
    }
    val first = tracks.firstOrNull()
    // A missing or blank owner name falls back to the fixed label.
    val displayName = first?.ownerDisplayName?.trim()?.ifBlank { null } ?: "摩友"
    val vehicle = first?.ownerVehicleModel?.trim()?.ifBlank { null }
    // Following is only offered to a signed-in user viewing someone else's profile
    val canFollow = currentUserId != null && currentUserId != ownerUserId
    // Follow state comes from the newest track, so with no tracks it is false.
    val isFollowingUser = first?.isFollowingOwner == true
    // Credits show 0 when the owner has no rank entry.
    val credits = creditRankEntries.firstOrNull { it.userId == ownerUserId }?.balance ?: 0
    // The top 8 tags by count, with ties broken alphabetically. Tags are trimmed first and blanks
    // dropped, so ["a", " a", "b"] gives a=2, b=1 and then [a, b].
    val tagFrequency = remember(tracks) {
        tracks.flatMap { it.tags }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(8)
            .map { it.key }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
    ) {
        item {
            ProfileHeader(onBack = onBack)
        }

        item {
            ProfileSummary(
                first = first,
                canFollow = canFollow,
                onSetUserFollow = onSetUserFollow,
                ownerUserId = ownerUserId,
                isFollowingUser = isFollowingUser,
                showEmptyState = showEmptyState,
                displayName = displayName,
                vehicle = vehicle,
                tracks = tracks,
                credits = credits
            )
        }

        // The tag row is left out entirely when no non-blank tags exist.
        if (tagFrequency.isNotEmpty()) {
            item {
                ProfileTagList(tags = tagFrequency)
            }
        }

        item {
            ProfileSectionHeader()
        }

        // The empty tip uses showEmptyTip, not showEmptyState. The load-more footer appears only
        // when at least one track is shown.
        if (tracks.isEmpty()) {
            item {
                ProfileEmptyTip(showEmptyState = showEmptyTip)
            }
        } else {
            // Rows are keyed by track id, so ids must be unique within the list or LazyColumn
            // throws.
            items(tracks, key = { it.id }) { track ->
                ProfileTrackRow(
                    track = track,
                    trackDetailsById = trackDetailsById,
                    onTrackSelected = onTrackSelected,
                    followedUserIds = followedUserIds
                )
            }
            item {
                ProfileFooter(
                    hasMoreTracks = hasMoreTracks,
                    isLoading = isLoadingMoreTracks,
                    onLoadMore = onLoadMoreProfileTracks
                )
            }
        }
    }
}

@Composable
private fun ProfileMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    val surfaceAltColor = appSurfaceAlt
    val textPrimaryColor = appTextPrimary
    val textSecondaryColor = appTextSecondary
    
    Row(
        modifier = modifier
            .background(surfaceAltColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = textSecondaryColor, fontSize = 11.sp, maxLines = 1)
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = value,
            color = textPrimaryColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun profileDistanceText(meters: Double): String {
    // Truncates rather than rounds, e.g. 1999.9 m gives "1KM" and 999.6 m gives "999M".
    return if (meters >= 1000.0) "${(meters / 1000).toInt()}KM" else "${meters.toInt()}M"
}
