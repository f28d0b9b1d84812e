/*
 * Confirms a POI through the API client; on success it clears the followed selection and shows a
 * thank-you toast, and on any exception it toasts that message instead.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

/** 确认 POI 已有记录并 Toast */
internal suspend fun verifyPoiRecorded(
    client: RideDiaryApiClient,
    poi: MapPOI,
    ctx: Context,
    followSelectedPoi: MutableState<MapPOI?>,
    isPoiVoting: MutableState<Boolean>,
) {
    try {
        client.verifyPoi(poi.id, null, emptyList())
        followSelectedPoi.value = null
        Toast.makeText(ctx, "已记录，感谢反馈", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Reset in finally so the voting flag clears after both success and failure.
        isPoiVoting.value = false
    }
}
