/*
 * Sends a verification for the POI with no extra data. On success it clears the selection and
 * shows a thank-you toast; on failure it shows the error message.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

internal suspend fun verifyRecordPoi(
    apiClient: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    recordSelectedPoi: MutableState<MapPOI?>,
    isPoiVoting: MutableState<Boolean>,
) {
    try {
        apiClient.verifyPoi(poi.id, null, emptyList())
        recordSelectedPoi.value = null
        Toast.makeText(context, "已记录，感谢反馈", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Uses a generic failure text when the exception has no message.
        Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Clears the voting flag whether the call succeeds, fails or is cancelled.
        isPoiVoting.value = false
    }
}
