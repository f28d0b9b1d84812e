/*
 * Submits a user's report of a point of interest and then reloads the markers for the visible map
 * area. Photos are uploaded first. Their results travel with a JSON object of type-specific
 * attributes into the report call. After that, the dialog and pending location are cleared and the
 * map's bounding box is taken for the refresh. A failed submit shows a toast and skips the
 * refresh. A failed refresh is silent. The reporting flag is reset on every exit path.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.map.PoiFilterPrefs
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal suspend fun reportPoiAndRefresh(
    photoUris: List<Uri>,
    poiType: String,
    apiClient: RideDiaryApiClient,
    reportLoc: GeoPoint,
    city: String,
    description: String,
    context: Context,
    onRefreshCredits: (() -> Unit)?,
    cameraType: String,
    restrictionType: String,
    roadLevel: String,
    roadName: String,
    direction: String,
    showReportDialogState: MutableState<Boolean>,
    pendingReportLocationState: MutableState<GeoPoint?>,
    mapViewRefState: MutableState<MapView?>,
    poisState: MutableState<List<MapPOI>>,
    reportingState: MutableState<Boolean>
) {
    try {
        val boundingBox = try {
            // Uploads run one after another in list order, and any failure aborts the report. An
            // empty list sends an empty photo list.
            val uploaded = photoUris.map { uri -> apiClient.uploadPoiPhoto(uri) }

            val attributes = if (poiType == "camera") {
                JSONObject().apply {
                    // The restriction type is kept only for snap_point or checkpoint cameras with
                    // a non-blank value. Any other camera type drops it.
                    if ((cameraType == "snap_point" || cameraType == "checkpoint") && restrictionType.isNotBlank()) {
                        put("restrictionType", restrictionType)
                    }
                    put("cameraType", cameraType)
                    // Road level and direction are left out when empty, but roadName is always
                    // written, even as an empty string.
                    if (roadLevel.isNotEmpty()) put("roadLevel", roadLevel)
                    put("roadName", roadName)
                    if (direction.isNotEmpty()) put("direction", direction)
                }
            } else {
                JSONObject().apply {
                    put("roadName", roadName)
                }
            }

            // A blank city or description is sent as null rather than as empty text.
            apiClient.reportPoi(
                poiType = poiType,
                latitude = reportLoc.latitude,
                longitude = reportLoc.longitude,
                city = city.ifBlank { null },
                title = null,
                description = description.ifBlank { null },
                typeSpecific = attributes,
                photos = uploaded
            )

            Toast.makeText(context, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show()
            onRefreshCredits?.invoke()
            // The dialog closes only after the report succeeds, so on failure it stays open with
            // the user's input.
            setShowReportDialog(showReportDialogState, false)
            setPendingReportLocation(pendingReportLocationState, null)

            // Without a map view there is nothing to refresh, and the function returns. The
            // finally block still clears the reporting flag.
            val mapView = getMapViewRef(mapViewRefState) ?: return
            mapView.boundingBox
        } catch (error: Exception) {
            // Any exception from an upload, the report or the follow-up UI steps ends up here. It
            // shows its own message, or the fallback text when the message is null.
            Toast.makeText(context, error.message ?: "提交失败", Toast.LENGTH_SHORT).show()
            return
        }

        // Reload the visible area, padded slightly beyond the screen edges.
        try {
            // Each edge moves outward by 0.005 degrees, about 550 m of latitude. For example,
            // latSouth 30.000 gives swLat 29.995.
            val response = apiClient.fetchPOIs(
                swLat = boundingBox.latSouth - 0.005,
                swLng = boundingBox.lonWest - 0.005,
                neLat = boundingBox.latNorth + 0.005,
                neLng = boundingBox.lonEast + 0.005,
                types = PoiFilterPrefs.requestTypes()
            )
            setPois(poisState, response.pois)
        } catch (_: Exception) {
            // A failed refresh keeps the current markers.
        }
    } finally {
        // This also runs after the early returns above, so the busy flag never stays set.
        setReporting(reportingState, false)
    }
}
