/*
 * Sends a helpful vote for a POI and stores the count returned by the client in both the selected
 * POI and the POI list, then shows a short toast.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

internal suspend fun voteHelpfulPoi(client: RideDiaryApiClient, poi: MapPOI, context: Context, selectedPoiState: MutableState<MapPOI?>, poisState: MutableState<List<MapPOI>>, votingState: MutableState<Boolean>) {
    try {
        try {
            // The returned count replaces the local value; it is not incremented here.
            val count = client.voteHelpful(poi.id).toInt()
            setRecordScreenSelectedPoi(selectedPoiState, poi.copy(helpfulCount = count))
            val pois = recordScreenPois(poisState)
            val updatedPois = ArrayList<MapPOI>(pois.size)
            for (item in pois) {
                var entry = item
                // Every entry with a matching id is replaced, and the others keep their order.
                if (entry.id == poi.id) {
                    entry = entry.copy(helpfulCount = count)
                }
                updatedPois.add(entry)
            }
            setRecordScreenPois(poisState, updatedPois)
            Toast.makeText(context, "感谢反馈", 0).show()
        } catch (e: Exception) {
            // Failures show the exception message, or a fixed fallback when the message is null.
            Toast.makeText(context, e.message ?: "操作失败", 0).show()
        }
    } finally {
        // The voting flag is cleared on both success and failure.
        setRecordScreenPoiVoting(votingState, false)
    }
}
