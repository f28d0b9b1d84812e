/*
 * Unhelpful-vote counterpart of the helpful vote: it stores the server's new unhelpful count on
 * the selected POI and on matching list entries, with no credit refresh.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

suspend fun voteUnhelpfulSuspend(
    apiClient: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    selectedPoi: androidx.compose.runtime.MutableState<MapPOI?>,
    pois: androidx.compose.runtime.MutableState<List<MapPOI>>,
    verifying: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val newCount = apiClient.voteUnhelpful(poi.id)
        // Built from the passed poi, so its other fields come from that snapshot, not from any
        // newer selection.
        selectedPoi.value = poi.copy(unhelpfulCount = newCount)
        pois.value = pois.value.map {
            if (it.id == poi.id) it.copy(unhelpfulCount = newCount) else it
        }
        Toast.makeText(context, "感谢反馈", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Falls back to a generic message when the exception has none; neither state value is
        // changed on failure.
        Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Reset in finally, so the flag clears on success and failure alike.
        verifying.value = false
    }
}
