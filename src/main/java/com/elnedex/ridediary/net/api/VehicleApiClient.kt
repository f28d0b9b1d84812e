/*
 * Fetches vehicle brands and models from the backend through the shared core's request call, and
 * maps each JSON object in the response arrays into model objects. The two listing calls send no
 * token. Creating a custom model first obtains a guest session and sends its access token with a
 * POST. Both list readers skip array entries that are not objects, and they return an empty list
 * when the expected array is missing.
 */
package com.elnedex.ridediary.net.api

import com.elnedex.ridediary.model.VehicleBrand
import com.elnedex.ridediary.model.VehicleModel
import com.elnedex.ridediary.net.ApiClientCore
import com.elnedex.ridediary.net.encodeQueryComponent
import org.json.JSONObject

class VehicleApiClient(
    private val core: ApiClientCore
) {
    suspend fun listVehicleBrands(): List<VehicleBrand> {
        val json = core.request(path = "/vehicles/brands")
        // A response without a "brands" array yields an empty list rather than an error, and
        // optString gives empty strings for any missing fields.
        val items = json.optJSONArray("brands") ?: return emptyList()
        val out = ArrayList<VehicleBrand>()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i)
            // An array entry that is not a JSON object gives null here and is dropped by the check
            // below.
            val b = o?.let { obj ->
                VehicleBrand(
                    id = obj.optString("id"),
                    slug = obj.optString("slug"),
                    displayName = obj.optString("displayName")
                )
            }
            if (b != null) out.add(b)
        }
        return out
    }

    suspend fun listVehicleModels(
        brandId: String? = null,
        keyword: String? = null,
        vehicleType: String? = null,
        limit: Int = 50
    ): List<VehicleModel> {
        val params = mutableListOf<String>()
        // Null or blank filters are left out entirely, and only the keyword is trimmed before
        // encoding.
        if (!brandId.isNullOrBlank()) params += "brandId=${encodeQueryComponent(brandId)}"
        if (!keyword.isNullOrBlank()) params += "keyword=${encodeQueryComponent(keyword.trim())}"
        if (!vehicleType.isNullOrBlank()) params += "type=${encodeQueryComponent(vehicleType)}"
        // The limit is clamped before sending, so 0 becomes 1 and 500 becomes 100.
        params += "limit=${limit.coerceIn(1, 100)}"
        val query = params.joinToString("&")
        val fullPath = if (query.isBlank()) "/vehicles/models" else "/vehicles/models?$query"
        val json = core.request(path = fullPath)
        val items = json.optJSONArray("models") ?: return emptyList()
        val out = ArrayList<VehicleModel>()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i)
            // The optional numeric fields become null when absent or JSON null, instead of
            // optInt's 0 default, and isPopular defaults to true when missing.
            val m = o?.let { obj ->
                VehicleModel(
                    id = obj.optString("id"),
                    brandId = obj.optString("brandId"),
                    brandName = obj.optString("brandName"),
                    displayName = obj.optString("displayName"),
                    vehicleType = obj.optString("vehicleType"),
                    displacementCc = if (obj.has("displacementCc") && !obj.isNull("displacementCc")) obj.optInt("displacementCc") else null,
                    powerWatts = if (obj.has("powerWatts") && !obj.isNull("powerWatts")) obj.optInt("powerWatts") else null,
                    isPopular = obj.optBoolean("isPopular", true)
                )
            }
            if (m != null) out.add(m)
        }
        return out
    }

    suspend fun createCustomVehicleModel(
        brandId: String,
        modelName: String,
        vehicleType: String,
        displacementCc: Int?,
        powerWatts: Int?
    ): VehicleModel {
        // The guest session is obtained before the request because its access token goes with the
        // POST.
        val session = core.ensureGuestSession()
        val body = JSONObject()
            .put("brandId", brandId.trim())
            .put("modelName", modelName.trim())
            .put("vehicleType", vehicleType)
        // Null engine figures are left out of the body rather than sent as JSON null.
        if (displacementCc != null) body.put("displacementCc", displacementCc)
        if (powerWatts != null) body.put("powerWatts", powerWatts)
        val json = core.request(
            path = "/vehicles/custom-models",
            method = "POST",
            body = body,
            accessToken = session.accessToken
        )
        // A response without a "model" object throws IllegalStateException with the given message.
        val m = json.optJSONObject("model") ?: error("车型创建失败")
        // The mapping matches listVehicleModels, except that isPopular defaults to false here when
        // missing.
        return VehicleModel(
            id = m.optString("id"),
            brandId = m.optString("brandId"),
            brandName = m.optString("brandName"),
            displayName = m.optString("displayName"),
            vehicleType = m.optString("vehicleType"),
            displacementCc = if (m.has("displacementCc") && !m.isNull("displacementCc")) m.optInt("displacementCc") else null,
            powerWatts = if (m.has("powerWatts") && !m.isNull("powerWatts")) m.optInt("powerWatts") else null,
            isPopular = m.optBoolean("isPopular", false)
        )
    }
}
