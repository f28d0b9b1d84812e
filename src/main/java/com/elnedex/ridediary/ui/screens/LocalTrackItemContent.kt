/*
 * Renders one local ride track row by list index, taking its upload and shared flags from the UI
 * state and its selection flags from two MutableState holders the caller passes in. The row reads
 * and writes those holders, and this code only ever sets selection mode to true.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.components.LocalTrackCard

/**
 * Item content for the local tracks list: renders one [LocalTrackCard] per track,
 * wiring upload, selection and open actions.
 */
class LocalTrackItemContent(
    private val items: List<LocalRideTrack>,
    private val uiState: RideDiaryUiState,
    private val onUploadTrack: (LocalRideTrack) -> Unit,
    private val onLocalTrackSelected: (LocalRideTrack) -> Unit,
    private val selectedTrackIds: MutableState<Set<String>>,
    private val isSelectingTracks: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or the list lookup throws IndexOutOfBoundsException.
        val track = items[index]
        // A track counts as shared if its own flag is set or its id is in publishedLocalTrackIds.
        // Toggling adds or removes the id: with {a, b}, toggling b leaves {a}. A long press
        // replaces the whole selection with {id}.
        LocalTrackCard(
            track = track,
            isUploading = track.id in uiState.uploadingTrackIds,
            isShared = track.isShared || track.id in uiState.publishedLocalTrackIds,
            onUpload = { onUploadTrack(track) },
            isSelected = track.id in selectedTrackIds.value,
            isSelecting = isSelectingTracks.value,
            onToggleSelection = { isSelectingTracks.value = true; selectedTrackIds.value = if (track.id in selectedTrackIds.value) selectedTrackIds.value - track.id else selectedTrackIds.value + track.id },
            onLongPress = { isSelectingTracks.value = true; selectedTrackIds.value = setOf(track.id) },
            onClick = { onLocalTrackSelected(track) }
        )
    }
}
