/*
 * Renders one row of the track list. The row looks up the track by index, works out a distance
 * that depends on the active filter and picks the points to draw. It uses loaded detail points
 * when present and placeholder points from the preview coordinates otherwise. It then hands
 * everything to `TrackCard`, along with remembered click actions that keep the same instance while
 * their inputs stay unchanged.
 */
package com.elnedex.ridediary.ui.screens

import android.location.Location
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.utils.nearbyDistanceMeters

internal class TrackItemContent(
    private val items: List<PublishedTrack>,
    private val uiState: RideDiaryUiState,
    private val discoverFilter: DiscoverFilter,
    private val distanceMap: Map<String, Double>,
    private val nearbyLocation: Location?,
    private val onTrackSelected: (PublishedTrack, Double?) -> Unit,
    private val onOwnerSelected: (PublishedTrack) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Keyed on the whole details map, so loading any track's details recomputes this.
        val detailPoints = remember(track.id, uiState.trackDetailsById) {
            uiState.trackDetailsById[track.id]?.points
        }
        val distanceMeters = remember(
            track.id,
            discoverFilter,
            distanceMap,
            nearbyLocation,
            detailPoints,
        ) {
            // DISCOVERY reads the precomputed map and gets null if the track is missing from it.
            // CITY_FILTER measures from the nearby location, using detail points once they are
            // loaded, and gets null without a location. Every other filter shows no distance.
            when (discoverFilter) {
                DiscoverFilter.DISCOVERY -> distanceMap[track.id]
                DiscoverFilter.CITY_FILTER -> nearbyLocation?.let { location ->
                    nearbyDistanceMeters(location, track, detailPoints)
                }
                else -> null
            }
        }
        val detail = uiState.trackDetailsById[track.id]
        // Placeholder points take ids like "preview-abc-0", "preview-abc-1" and so on. Each one
        // reuses the track's start time and gets its index as its sequence.
        val points = remember(track.id, track.previewPoints, detail) {
            // Without loaded details, build placeholder points from the preview coordinates
            detail?.points ?: track.previewPoints.mapIndexed { pointIndex, point ->
                TrackPoint(
                    "preview-${track.id}-$pointIndex",
                    track.startedAt,
                    point.latitude,
                    point.longitude,
                    null,
                    null,
                    pointIndex,
                )
            }
        }
        TrackCard(
            track = track,
            currentGuestUserId = uiState.currentGuestUserId,
            distanceMeters = distanceMeters,
            showDistance = nearbyLocation == null && discoverFilter == DiscoverFilter.DISCOVERY,
            points = points,
            onTrackSelected = remember(onTrackSelected, track, distanceMeters) {
                TrackSelectedAction(onTrackSelected, track, distanceMeters)
            },
            onOwnerSelected = remember(onOwnerSelected, track) {
                OwnerSelectedAction(onOwnerSelected, track)
            },
            isLocallyDownloaded = uiState.localTracks.any { it.id == track.id },
        )
    }
}

/**
 * Captures the distance from when it was created, so a selection reports the distance the card
 * showed.
 */
private class TrackSelectedAction(
    private val onTrackSelected: (PublishedTrack, Double?) -> Unit,
    private val track: PublishedTrack,
    private val distanceMeters: Double?,
) : () -> Unit {
    override fun invoke() {
        onTrackSelected(track, distanceMeters)
    }
}

private class OwnerSelectedAction(
    private val onOwnerSelected: (PublishedTrack) -> Unit,
    private val track: PublishedTrack,
) : () -> Unit {
    override fun invoke() {
        onOwnerSelected(track)
    }
}
