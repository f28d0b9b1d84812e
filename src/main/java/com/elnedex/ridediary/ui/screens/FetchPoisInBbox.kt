/*
 * Waits 300 ms, then fetches POIs for the box padded on every side, filtered by the saved POI
 * types. On success it replaces the POI list and clears the selection. Any request error returns
 * early and leaves both states as they were.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import kotlinx.coroutines.delay
import org.osmdroid.util.BoundingBox

internal suspend fun fetchPoisInBbox(
    apiClient: RideDiaryApiClient,
    bbox: BoundingBox,
    recordPois: MutableState<List<MapPOI>>,
    recordSelectedPoi: MutableState<MapPOI?>,
) {
    delay(300L)
    val response = try {
        // Each edge moves outward by 0.005 degrees, so a south edge at 30.000 becomes 29.995.
        val s = bbox.latSouth - 0.005
        val w = bbox.lonWest - 0.005
        val n = bbox.latNorth + 0.005
        val e = bbox.lonEast + 0.005
        val types = PoiFilterPrefs.requestTypes()
        apiClient.fetchPOIs(s, w, n, e, types)
    } catch (_: Exception) {
        return
    }
    try {
        recordPois.value = response.pois
        recordSelectedPoi.value = null
    } catch (_: Exception) {
    }
}
