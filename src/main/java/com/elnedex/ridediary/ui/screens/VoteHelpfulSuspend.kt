/*
 * Records a helpful vote for a POI, copies the server's returned count into both the selected POI
 * and the cached list, shows a toast, and asks the caller to refresh credits.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.widget.Toast
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient

// 投票方法
suspend fun voteHelpfulSuspend(
    apiClient: RideDiaryApiClient,
    poi: MapPOI,
    context: Context,
    onRefreshCredits: (() -> Unit)?,
    selectedPoi: androidx.compose.runtime.MutableState<MapPOI?>,
    pois: androidx.compose.runtime.MutableState<List<MapPOI>>,
    verifying: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // The server's count replaces the local value instead of adding one to it, so the display
        // shows whatever the server reports.
        val newCount = apiClient.voteHelpful(poi.id)
        // 更新本地 POI 列表中的计数
        selectedPoi.value = poi.copy(helpfulCount = newCount)
        // Entries are matched by id; if none matches, the list is rebuilt unchanged.
        pois.value = pois.value.map {
            if (it.id == poi.id) it.copy(helpfulCount = newCount) else it
        }
        Toast.makeText(context, "感谢反馈", Toast.LENGTH_SHORT).show()
        // Credits refresh only after a successful vote, and only if a callback was given.
        onRefreshCredits?.invoke()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
    } finally {
        // The busy flag is reset whether the vote succeeded or failed.
        verifying.value = false
    }
}
