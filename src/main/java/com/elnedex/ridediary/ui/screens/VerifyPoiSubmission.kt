/*
 * Uploads verification photos, submits the verification, then closes the dialog and the sheet and
 * reloads POIs for the visible map area padded on every side. Upload or submit errors show a toast
 * and leave the dialog open. Reload errors are swallowed, and verifying is cleared on every exit
 * path.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import org.osmdroid.views.MapView

/**
 * 上传验证照片并提交 POI 验证；成功后关闭对话框与底部面板，并按当前地图范围重新拉取 POI 列表。
 * 无论结果如何，最后都会清除 verifying 状态。
 */
suspend fun verifyPoiSubmission(
    uris: List<Uri>,
    apiClient: RideDiaryApiClient,
    poiForVerify: MapPOI,
    note: String,
    context: Context,
    onRefreshCredits: (() -> Unit)?,
    showVerifyDialog: MutableState<Boolean>,
    selectedPoi: MutableState<MapPOI?>,
    mapViewRef: MutableState<MapView?>,
    pois: MutableState<List<MapPOI>>,
    verifying: MutableState<Boolean>,
) {
    try {
        // Uploads run one after another, and one failure skips verifyPoi entirely.
        val photos = uris.map { uri -> apiClient.uploadPoiPhoto(uri) }
        apiClient.verifyPoi(
            poiId = poiForVerify.id,
            violationDate = null,
            photos = photos,
            note = note.ifBlank { null },
        )
        Toast.makeText(context, "验证已提交", Toast.LENGTH_SHORT).show()
        // 提交后刷新积分余额
        onRefreshCredits?.invoke()
        // 关闭对话框
        showVerifyDialog.value = false
        // 关闭底部面板
        selectedPoi.value = null
        // 重新拉取 POI 列表刷新状态
        val map = mapViewRef.value ?: return
        // Without a held map view, the return above ends the function after the UI is closed but
        // before any refetch. The finally block still runs.
        val bb = map.boundingBox
        // The pad is in degrees and widens each edge. For example, south 30.000 becomes 29.995 and
        // east 120.000 becomes 120.005.
        val pad = 0.005
        try {
            val resp = apiClient.fetchPOIs(
                swLat = bb.latSouth - pad,
                swLng = bb.lonWest - pad,
                neLat = bb.latNorth + pad,
                neLng = bb.lonEast + pad,
                types = PoiFilterPrefs.requestTypes(),
            )
            // The response replaces the whole list rather than merging with it.
            pois.value = resp.pois
        } catch (e: Exception) {
            // 验证已提交成功，刷新列表失败时静默忽略
        }
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "验证提交失败", Toast.LENGTH_SHORT).show()
    } finally {
        // This also runs after the early return when no map view is held.
        verifying.value = false
    }
}
