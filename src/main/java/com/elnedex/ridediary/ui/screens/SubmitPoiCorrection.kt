/*
 * Uploads each chosen photo, sends a correction for the POI that carries those upload results, and
 * then marks the selected POI as pending. Any exception, from an upload or from the submit, only
 * shows a toast with its message.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.CorrectionStatus
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import java.time.Instant
import org.json.JSONObject

/**
 * 上传纠错照片并提交 POI 纠错；成功后将选中的 POI 标记为待审核，失败时提示错误信息。
 */
suspend fun submitPoiCorrection(
    photoUris: List<Uri>,
    correctedFields: Map<String, String>,
    apiClient: RideDiaryApiClient,
    poiForCorrection: MapPOI,
    errorTypes: List<String>,
    description: String,
    context: Context,
    onRefreshCredits: (() -> Unit)?,
    selectedPoi: MutableState<MapPOI?>,
) {
    // Photos upload one at a time in list order. If any upload throws, submitCorrection is never
    // called and selectedPoi keeps its old value.
    try {
        // 先上传选取的所有照片
        val photos = photoUris.map { uri -> apiClient.uploadPoiPhoto(uri) }
        // An empty map sends null instead of an empty JSON object, so only the edited fields go
        // out.
        val fieldsJson = if (correctedFields.isNotEmpty()) JSONObject(correctedFields) else null
        apiClient.submitCorrection(
            poiId = poiForCorrection.id,
            errorTypes = errorTypes,
            description = description.ifBlank { null },
            photos = photos,
            correctedFields = fieldsJson,
        )
        // 乐观更新：将当前选中的 POI 状态改为 pending，并刷新积分余额
        selectedPoi.value = poiForCorrection.copy(
            correctionStatus = CorrectionStatus(reviewStatus = "pending", submittedAt = Instant.now().toString())
        )
        Toast.makeText(context, "纠错已提交，感谢反馈", Toast.LENGTH_SHORT).show()
        // A null callback is skipped. The toast has already been shown by this point.
        onRefreshCredits?.invoke()
    } catch (e: Exception) {
        // An exception with no message falls back to the default text.
        Toast.makeText(context, e.message ?: "提交失败", Toast.LENGTH_SHORT).show()
    }
}
