/*
 * Adds one lazy-list row per published track, each drawn as a TrackCard. A track's route comes
 * from its loaded detail when one exists, and from its preview points otherwise. Selecting a card
 * passes the whole track to onTrackSelected.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackPoint

internal fun LazyListScope.PublicUserProfileTrackItem(
    items: List<PublishedTrack>,
    trackDetailsById: Map<String, PublicTrackDetail>,
    onTrackSelected: (PublishedTrack) -> Unit,
    localTrackIds: Set<String>
) {
    // Rows are keyed by track id, so ids must be unique, because duplicate keys make the lazy list
    // throw.
    items(items, key = { it.id }) { track ->
        val trackId = track.id
        // For example, track abc with three preview points and no detail gets ids
        // profile-preview-abc-0 to -2, all stamped with startedAt.
        val detailPoints = trackDetailsById[trackId]?.points
        // Without loaded detail points, the card draws the preview outline instead
        val mapPoints = detailPoints ?: track.previewPoints.mapIndexed { index, point ->
            TrackPoint(
                id = "profile-preview-$trackId-$index",
                timestamp = track.startedAt,
                latitude = point.latitude,
                longitude = point.longitude,
                altitude = null,
                speed = null,
                sequence = index
            )
        }
        // Rebuilt only when the callback or track changes, so the same lambda instance survives
        // recompositions.
        val onClick = remember(onTrackSelected, track) { { onTrackSelected(track) } }
        // Owner clicks are ignored on this screen, which already shows that owner.
        val onDetailClick = remember { {} }
        TrackCard(
            track,
            null,
            points = mapPoints,
            onTrackSelected = onClick,
            onOwnerSelected = onDetailClick,
            isLocallyDownloaded = trackId in localTrackIds
        )
    }
}
