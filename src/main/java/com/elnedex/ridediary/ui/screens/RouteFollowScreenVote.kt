package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

/**
 * Sends a helpful vote for [poi] and stores the returned count in the selected POI and the POI list.
 * The voting flag is cleared in every case.
 */
internal suspend fun routeFollowScreenVote(
    client: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    followSelectedPoi: MutableState<MapPOI?>,
    followPois: MutableState<List<MapPOI>>,
    isPoiVoting: MutableState<Boolean>,
) {
    try {
        val newCount = client.voteHelpful(poi.id)
        followSelectedPoi.value = poi.copy(helpfulCount = newCount)
        // Every list entry with the voted id gets the new count; if the id is absent, the list
        // keeps the same contents.
        followPois.value =
            followPois.value.map { item ->
                if (item.id == poi.id) item.copy(helpfulCount = newCount) else item
            }
        Toast.makeText(context, "感谢反馈", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success and failure alike, so the voting flag never stays set.
        isPoiVoting.value = false
    }
}
