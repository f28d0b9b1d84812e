package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import kotlinx.coroutines.delay
import org.osmdroid.util.BoundingBox

/** 延迟 300ms 后按视野拉取 POI */
internal suspend fun fetchPoisInBbox(
    client: RideDiaryApiClient,
    bbox: BoundingBox,
    followPois: MutableState<List<MapPOI>>,
    followSelectedPoi: MutableState<MapPOI?>,
) {
    // The wait is outside the try, so cancellation during it propagates instead of being
    // swallowed.
    delay(300)
    try {
        val types = PoiFilterPrefs.requestTypes()
        // Each edge is padded by 0.005 degrees, e.g. south 30.000 becomes 29.995, to include POIs
        // just off-screen.
        val res = client.fetchPOIs(
            bbox.latSouth - 0.005, bbox.lonWest - 0.005,
            bbox.latNorth + 0.005, bbox.lonEast + 0.005,
            types
        )
        followPois.value = res.pois
        followSelectedPoi.value = null
    } catch (_: Exception) {
        // 失败时忽略，保留现有 POI
    }
}
