/*
 * Debounced loader that replaces the POI list with the server's POIs inside a map bounding box,
 * limited to the user's selected types.
 */
package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs

suspend fun poiFetchSuspend(
    apiClient: RideDiaryApiClient,
    box: org.osmdroid.util.BoundingBox,
    pois: androidx.compose.runtime.MutableState<List<MapPOI>>
) {
    // If the coroutine is cancelled during this 300 ms pause, delay throws and no request is sent.
    kotlinx.coroutines.delay(300)
    // With no types selected, the request is skipped and the current list is kept, not cleared.
    if (PoiFilterPrefs.visibleTypes.value.isEmpty()) return
    try {
        // Bounds go in south, west, north, east order.
        val resp = apiClient.fetchPOIs(box.latSouth, box.lonWest, box.latNorth, box.lonEast, PoiFilterPrefs.requestTypes())
        pois.value = resp.pois
    } catch (_: Exception) {
        // 网络失败时不刷新，保留当前缓存
    }
}
