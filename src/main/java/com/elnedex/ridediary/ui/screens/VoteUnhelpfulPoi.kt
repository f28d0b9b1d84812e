/*
 * Sends an unhelpful vote for a POI, then copies the count the server returns into the selected
 * POI and the matching followed-list entry so both agree. Errors toast their message, and the
 * voting flag is always cleared.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

/** 标记 POI「没用」并 Toast */
internal suspend fun voteUnhelpfulPoi(
    client: RideDiaryApiClient,
    poi: MapPOI,
    ctx: Context,
    followSelectedPoi: MutableState<MapPOI?>,
    followPois: MutableState<List<MapPOI>>,
    isPoiVoting: MutableState<Boolean>,
) {
    try {
        val newCount = client.voteUnhelpful(poi.id)
        followSelectedPoi.value = poi.copy(unhelpfulCount = newCount)
        val pois = followPois.value
        // Matched by id, so every list entry with this POI's id gets the new count.
        val updated = pois.map { if (it.id == poi.id) it.copy(unhelpfulCount = newCount) else it }
        followPois.value = updated
        Toast.makeText(ctx, "感谢反馈", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
    } finally {
        isPoiVoting.value = false
    }
}
