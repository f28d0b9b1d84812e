/*
 * Sends an unhelpful vote for a POI, writes the count from the client into the selected POI and
 * into matching list entries, and shows a short toast.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

internal suspend fun voteUnhelpfulPoi(client: RideDiaryApiClient, poi: MapPOI, context: Context, selectedPoiState: MutableState<MapPOI?>, poisState: MutableState<List<MapPOI>>, votingState: MutableState<Boolean>) {
    try {
        try {
            val count = client.voteUnhelpful(poi.id).toInt()
            // The selected value is rebuilt from the poi argument, not from what the selected
            // state currently holds.
            setRecordScreenSelectedPoi(selectedPoiState, poi.copy(unhelpfulCount = count))
            val pois = recordScreenPois(poisState)
            val updatedPois = ArrayList<MapPOI>(pois.size)
            for (item in pois) {
                var entry = item
                // A new list is built and assigned, so observers of the state receive a new value.
                if (entry.id == poi.id) {
                    entry = entry.copy(unhelpfulCount = count)
                }
                updatedPois.add(entry)
            }
            setRecordScreenPois(poisState, updatedPois)
            Toast.makeText(context, "感谢反馈", 0).show()
        } catch (e: Exception) {
            // Any Exception is reported as a toast rather than thrown to the caller.
            Toast.makeText(context, e.message ?: "操作失败", 0).show()
        }
    } finally {
        // The finally block resets the voting flag however the call ends.
        setRecordScreenPoiVoting(votingState, false)
    }
}
