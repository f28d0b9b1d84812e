/*
 * Records a user's confirmation of an existing point of interest, then reloads the markers in the
 * visible map area. On success it toasts, refreshes credits and closes the selected POI. It then
 * refetches POIs in the padded bounding box. Errors in the confirmation show a toast and skip the
 * refresh.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import org.osmdroid.views.MapView

internal suspend fun verifyPoiAndRefresh(
    apiClient: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    onRefreshCredits: (() -> Unit)?,
    selectedPoiState: MutableState<MapPOI?>,
    mapViewRefState: MutableState<MapView?>,
    poisState: MutableState<List<MapPOI>>,
    verifyingState: MutableState<Boolean>
) {
    try {
        val boundingBox = try {
            // The confirmation carries only the POI id, with no date, photos or note.
            apiClient.verifyPoi(
                poiId = poi.id,
                violationDate = null,
                photos = emptyList(),
                note = null
            )

            Toast.makeText(context, "已记录，感谢反馈", Toast.LENGTH_SHORT).show()
            onRefreshCredits?.invoke()
            setSelectedPoi(selectedPoiState, null)

            // With no map view, the function returns without a refresh, and the finally block
            // still runs.
            val mapView = getMapViewRef(mapViewRefState) ?: return
            mapView.boundingBox
        } catch (error: Exception) {
            // The selection is left in place on failure, because clearing it happens only after a
            // successful call.
            Toast.makeText(context, error.message ?: "提交失败", Toast.LENGTH_SHORT).show()
            return
        }

        // Reload the visible area, padded slightly beyond the screen edges.
        try {
            val response = apiClient.fetchPOIs(
                swLat = boundingBox.latSouth - 0.005,
                swLng = boundingBox.lonWest - 0.005,
                neLat = boundingBox.latNorth + 0.005,
                neLng = boundingBox.lonEast + 0.005,
                types = PoiFilterPrefs.requestTypes()
            )
            setPois(poisState, response.pois)
        } catch (_: Exception) {
            // A failed refresh keeps the current markers.
        }
    } finally {
        // This runs on every exit path, including the early returns.
        setVerifying(verifyingState, false)
    }
}
