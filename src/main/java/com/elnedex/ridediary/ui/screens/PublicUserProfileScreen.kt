/*
 * Shows another rider's public profile as one scrolling list. PublicUserProfileScreen sorts the
 * owner's tracks newest first. From them it works out the display name, vehicle, follow state,
 * credit balance and most frequent tags, then passes them to the list builder.
 * publicUserProfileLazyContent adds rows in a fixed order: header, profile card, an optional tag
 * row and the section title. Last comes either an empty-state tip or the track rows with a
 * load-more footer. PublicUserProfileCardContent draws the card body: owner name, vehicle, a
 * follow toggle and four metric tiles built by ProfileMetric.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.CreditRankEntry
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.theme.appAccentCyan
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
    isLoading: Boolean,
    isLoadingMoreTracks: Boolean,
    trackDetailsById: Map<String, PublicTrackDetail>,
    creditRankEntries: List<CreditRankEntry>,
    currentUserId: String?,
    isMemberSession: Boolean,
    isRefreshing: Boolean,
    localTrackIds: Set<String> = emptySet(),
    onBack: () -> Unit,
    onTrackSelected: (String) -> Unit,
    onSetUserFollow: (String, Boolean) -> Unit,
    onLoadMoreProfileTracks: () -> Unit
) {
    // The sort is keyed on the owner and the track list, so it reruns only when either changes.
    // Newest first makes the first element the latest published track, and the owner fields below
    // read from it. The sort is stable, so tracks with equal publishedAt keep their incoming
    // order.
    val tracks = remember(ownerUserId, profileTracks) {
        profileTracks.sortedByDescending { it.publishedAt }
    }
    val first = tracks.firstOrNull()
    // When there are no tracks, or the newest track's name is blank after trimming, the fallback
    // label "摩友" is used. The vehicle has no fallback and becomes null, which hides its line on
    // the card.
    val displayName = first?.ownerDisplayName?.trim()?.ifBlank { null } ?: "摩友"
    val vehicle = first?.ownerVehicleModel?.trim()?.ifBlank { null }
    // Following is only offered to a signed-in user viewing someone else's profile
    val canFollow = currentUserId != null && currentUserId != ownerUserId
    // With no tracks, or a null flag on the newest track, this is false, so the button offers to
    // follow.
    val isFollowingUser = first?.isFollowingOwner == true
    // The first rank entry whose userId matches the owner supplies the balance. If the owner is
    // absent from the ranking, the card shows 0.
    val credits = creditRankEntries.firstOrNull { it.userId == ownerUserId }?.balance ?: 0
    // Counts tags across all loaded tracks after trimming and dropping blanks, then keeps the
    // eight most used. Equal counts are ordered by tag text ascending. Example: tags ["hill", "
    // sea", "sea", ""] trim to hill=1 and sea=2, giving ["sea", "hill"].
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

    // Remembered against onTrackSelected, so the adapter keeps the same instance between
    // recompositions until the callback changes. It turns a clicked track into its id.
    val onTrackClick = remember(onTrackSelected) { { track: PublishedTrack -> onTrackSelected(track.id) } }

    // Padding applies to the whole list, and appColumnSpacing separates every row the content
    // builder adds.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
        content = PublicUserProfileLazyListLambda(
            recentTracks = tracks,
            frequentTags = tagFrequency,
            onBack = onBack,
            firstTrack = first,
            canFollow = canFollow,
            onSetUserFollow = onSetUserFollow,
            ownerUserId = ownerUserId,
            isFollowing = isFollowingUser,
            isMemberSession = isMemberSession,
            displayName = displayName,
            vehicle = vehicle,
            creditBalance = credits,
            hasMoreTracks = hasMoreTracks,
            trackDetailsById = trackDetailsById,
            onTrackClick = onTrackClick,
            localTrackIds = localTrackIds,
            isLoading = isLoading,
            isLoadingMore = isLoadingMoreTracks,
            onLoadMore = onLoadMoreProfileTracks
        )
    )
}

/** The rows of the profile list, added to [it]. */
@OptIn(ExperimentalLayoutApi::class)
internal fun publicUserProfileLazyContent(
    recentTracks: List<PublishedTrack>,
    frequentTags: List<String>,
    onBack: () -> Unit,
    firstTrack: PublishedTrack?,
    canFollow: Boolean,
    onSetUserFollow: (String, Boolean) -> Unit,
    ownerUserId: String,
    isFollowing: Boolean,
    isMemberSession: Boolean,
    displayName: String,
    vehicle: String?,
    creditBalance: Int,
    hasMoreTracks: Boolean,
    trackDetailsById: Map<String, PublicTrackDetail>,
    onTrackClick: (PublishedTrack) -> Unit,
    localTrackIds: Set<String>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    it: LazyListScope
) = with(it) {
    // The header is always the first row, whatever the loading or track state.
    item {
        PublicUserProfileHeaderItem(onBack).invoke(this)
    }

    // The card row always follows the header, even with no tracks; then firstTrack is null and the
    // name falls back to the default label.
    item {
        PublicUserProfileCardItem(firstTrack, canFollow, onSetUserFollow, ownerUserId, isFollowing, isMemberSession, displayName, vehicle, recentTracks, creditBalance).invoke(this)
    }

    // With no usable tags the tag row is not added at all, so no empty row or spacing gap appears.
    if (frequentTags.isNotEmpty()) {
        item {
            // Tags wrap onto further lines with 6dp gaps both ways, which is enough for the at
            // most eight chips.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PublicUserProfileTagsRow(frequentTags).invoke(this)
            }
        }
    }

    // The section title is always added, so the empty tip and the track rows both appear beneath
    // it.
    item {
        ProfileSectionHeader()
    }

    // The load-more footer appears only when at least one track is shown.
    if (recentTracks.isEmpty()) {
        item {
            // The same row serves two states: while isLoading it shows a loading message,
            // otherwise a message that the rider has no public tracks.
            ProfileEmptyTip(isLoading = isLoading)
        }
    } else {
        PublicUserProfileTrackItem(recentTracks, trackDetailsById, onTrackClick, localTrackIds)
        item {
            // The footer always follows the track rows. hasMoreTracks and isLoadingMore decide
            // what it shows and whether onLoadMore can fire.
            PublicUserProfileLoadMoreFooter(hasMoreTracks, isLoadingMore, onLoadMore)
        }
    }
}

/** Runs PublicUserProfileScreen with the given composer, as the restart of its body. */
@Suppress("UNCHECKED_CAST")
internal fun publicUserProfileContent(
    ownerUserId: String,
    profileTracks: List<PublishedTrack>,
    hasMoreTracks: Boolean,
    isLoading: Boolean,
    isLoadingMoreTracks: Boolean,
    trackDetailsById: Map<String, PublicTrackDetail>,
    creditRankEntries: List<CreditRankEntry>,
    currentUserId: String?,
    isMemberSession: Boolean,
    isRefreshing: Boolean,
    localTrackIds: Set<String>,
    onBack: () -> Unit,
    onTrackSelected: (String) -> Unit,
    onSetUserFollow: (String, Boolean) -> Unit,
    onLoadMoreProfileTracks: () -> Unit,
    defaultMask: Int,
    changedMask: Int,
    changedMask2: Int,
    composer: Composer?,
    changed: Int?
) {
    val body: @Composable () -> Unit = {
        PublicUserProfileScreen(ownerUserId, profileTracks, hasMoreTracks, isLoading, isLoadingMoreTracks, trackDetailsById, creditRankEntries, currentUserId, isMemberSession, isRefreshing, localTrackIds, onBack, onTrackSelected, onSetUserFollow, onLoadMoreProfileTracks)
    }
    (body as Function2<Composer?, Int, Unit>).invoke(composer, changed ?: 0)
}

@Composable
private fun ProfileSectionHeader() {
    // Titles the track section below the card and tag row.
    Text(text = "公开路线", color = appTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ProfileEmptyTip(isLoading: Boolean) {
    // The text is centred across the full width with 24dp above and below, so the tip sits clearly
    // apart from the section title.
    Text(
        text = if (isLoading) "加载中…" else "这位摩友还没有公开路线",
        color = appTextSecondary,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp)
    )
}

/**
 * The owner summary inside the profile card: name, vehicle and the follow button, then the
 * owner's numbers. Follow counts come from the newest track, which carries the owner's counts.
 */
internal class PublicUserProfileCardContent(
    private val firstTrack: PublishedTrack?,
    private val canFollow: Boolean,
    private val onSetUserFollow: (String, Boolean) -> Unit,
    private val ownerUserId: String,
    private val isFollowing: Boolean,
    private val isMemberSession: Boolean,
    private val displayName: String,
    private val vehicle: String?,
    private val ownerTracks: List<PublishedTrack>,
    private val creditBalance: Int
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The outer column stacks two rows: owner identity with the follow button, then the metric
        // tiles.
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes all width the button leaves, so a long name or vehicle
                // is cut with an ellipsis instead of pushing the button off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = displayName, color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (vehicle != null) {
                        Text(text = vehicle, color = appTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Following needs a member session, so guests see no button.
                if (canFollow && isMemberSession) {
                    // A click sends the opposite of the current state. The label and colour change
                    // only once the caller passes a new isFollowing. While following, the button
                    // uses the muted surface colour; otherwise it uses the accent colour.
                    Button(
                        onClick = { onSetUserFollow(ownerUserId, !isFollowing) },
                        colors = ButtonDefaults.buttonColors(containerColor = if (isFollowing) appSurfaceAlt else appAccentCyan, contentColor = appTextPrimary),
                        content = { PublicUserProfileFollowLabel(isFollowing).invoke(this) }
                    )
                }
            }
            // Each of the four tiles has weight 1, so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Counts only the tracks in ownerTracks. When that list is a partial page, this is
                // the number loaded so far.
                ProfileMetric(ownerTracks.size.toString(), "路线", Modifier.weight(1f))
                // Sums totalDistanceMeters over the same tracks and hands the total to
                // profileDistanceText. Example: 800.0 and 1700.0 add up to 2500.0, shown as "2KM".
                ProfileMetric(profileDistanceText(ownerTracks.sumOf { it.totalDistanceMeters }), "里程", Modifier.weight(1f))
                // The follower count comes from the newest track. It shows 0 when there is no
                // track or the count is null.
                ProfileMetric((firstTrack?.ownerFollowerCount ?: 0).toString(), "粉丝", Modifier.weight(1f))
                ProfileMetric(creditBalance.toString(), "积分", Modifier.weight(1f))
            }
        }
    }
}

/**
 * One metric tile: label on the left, then a 3dp gap, then the value in bold. The value alone is
 * cut with an ellipsis when space runs short.
 */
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

/**
 * Metres from 1000 upward become whole kilometres; smaller values become whole metres. Both
 * conversions drop the fraction rather than rounding. So 999.9 gives "999M", 1000.0 gives "1KM",
 * 1999.9 gives "1KM" and 0.0 gives "0M".
 */
private fun profileDistanceText(meters: Double): String {
    return if (meters >= 1000.0) "${(meters / 1000).toInt()}KM" else "${meters.toInt()}M"
}
