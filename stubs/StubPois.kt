// A stand-in for the app's backend (see StubServer.kt): points of interest reported by riders, found in a bounding
// box by type, with photo upload (the photos are kept in memory and served back), verifications, helpful/unhelpful
// votes (one per rider) and corrections awaiting review.
package com.elnedex.ridediary.stubs

import java.util.Base64
import org.json.JSONObject

class Poi(val id: String, val fields: JSONObject) {
    val photos = mutableListOf<JSONObject>()
    val votes = mutableMapOf<String, Boolean>()
    var verifications = 0
    var lastVerifiedAt: String? = null
    val corrections = mutableListOf<JSONObject>()
}

class PoiStore(private val server: StubServer) {
    val pois = linkedMapOf<String, Poi>()
    private val uploads = linkedMapOf<String, Pair<JSONObject, ByteArray>>()
    private val types = setOf("camera", "checkin_spot", "danger_zone", "repair_shop", "rest_station")
    private val bucket = "ridediary-poi-photos"

    private fun poi(id: String) = pois[id] ?: throw HttpError(404, "标注点不存在")

    private fun json(poi: Poi, viewer: User?, origin: String): JSONObject {
        val photos = poi.photos.map { JSONObject(it.toString()).put("url", "$origin/pois/photos/${it.getString("key")}") }
        val correction = poi.corrections.lastOrNull { it.getString("userId") == viewer?.id }
        return JSONObject(poi.fields.toString()).put("id", poi.id).put("verificationCount", poi.verifications)
            .put("helpfulCount", poi.votes.values.count { it }).put("unhelpfulCount", poi.votes.values.count { !it })
            .put("lastVerifiedAt", poi.lastVerifiedAt).put("source", "user_report").put("photoCount", photos.size)
            .put("photoUrls", jsonArray(photos.map { it.getString("url") })).put("photos", jsonArray(photos))
            .put("correctionStatus", correction?.let { JSONObject().put("correctionId", it.get("id")).put("reviewStatus", it.get("reviewStatus")).put("submittedAt", it.get("submittedAt")) })
    }

    /** The photos named in a request, each of which must have been uploaded first. */
    private fun photos(call: Call, user: User): List<JSONObject> {
        val list = call.body.optJSONArray("photos") ?: return emptyList()
        return (0 until list.length()).map { i ->
            val key = list.getJSONObject(i).optString("key")
            val (meta, _) = uploads[key] ?: throw HttpError(400, "照片不存在，请重新上传")
            JSONObject().put("key", key).put("originalName", meta.opt("originalName")).put("uploadedBy", user.displayName)
                .put("uploadedAt", meta.get("uploadedAt")).put("note", call.opt("note"))
        }
    }

    fun routes(s: StubServer) {
        s.route("POST", "/pois/upload-photo") {
            user
            val bytes = runCatching { Base64.getDecoder().decode(str("base64")) }.getOrElse { throw HttpError(400, "图片数据不是有效的 base64") }
            val type = opt("contentType") ?: "image/jpeg"
            if (!type.startsWith("image/")) throw HttpError(400, "只能上传图片")
            if (bytes.isEmpty() || bytes.size > 3 * 1024 * 1024) throw HttpError(400, "图片大小需在 3MB 以内")
            val key = "poi/${newId()}.${type.substringAfter('/')}"
            val meta = JSONObject().put("key", key).put("bucket", bucket).put("contentType", type).put("originalName", opt("originalName"))
                .put("sizeBytes", bytes.size).put("uploadedAt", now())
            uploads[key] = meta to bytes
            meta
        }
        s.route("GET", "/pois/photos/poi/{name}") {
            val (meta, bytes) = uploads["poi/${p("name")}"] ?: throw HttpError(404, "照片不存在")
            RawReply(meta.getString("contentType"), bytes)
        }
        s.route("GET", "/pois/bounds") {
            val (swLat, swLng, neLat, neLng) = listOf("swLat", "swLng", "neLat", "neLng").map { qDouble(it) ?: throw HttpError(400, "缺少范围参数 $it") }
            if (swLat > neLat || swLng > neLng) throw HttpError(400, "范围参数不正确")
            val wanted = q("types")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
            val found = pois.values.filter { p ->
                p.fields.getDouble("latitude") in swLat..neLat && p.fields.getDouble("longitude") in swLng..neLng &&
                    (wanted == null || p.fields.getString("poiType") in wanted)
            }
            val viewer = viewer
            JSONObject().put("pois", jsonArray(found.take(500).map { json(it, viewer, origin) })).put("count", found.size)
        }
        s.route("POST", "/pois/report") {
            val user = user
            val type = str("poiType")
            if (type !in types) throw HttpError(400, "不支持的标注类型")
            val lat = body.optDouble("latitude", Double.NaN); val lng = body.optDouble("longitude", Double.NaN)
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) throw HttpError(400, "坐标不正确")
            val near = pois.values.firstOrNull {
                it.fields.getString("poiType") == type && distanceMeters(lat, lng, it.fields.getDouble("latitude"), it.fields.getDouble("longitude")) < 30
            }
            if (near != null) throw HttpError(409, "附近 30 米内已有同类标注，请直接验证")
            val fields = JSONObject().put("poiType", type).put("latitude", lat).put("longitude", lng)
                .put("city", opt("city") ?: server.catalog.cityAt(lat, lng)?.name).put("title", opt("title")).put("description", opt("description"))
                .put("typeSpecific", body.optJSONObject("typeSpecific")).put("reportedBy", user.id).put("createdAt", now())
            val poi = Poi(newId(), fields).also { pois[it.id] = it }
            poi.photos += photos(this, user)
            JSONObject().put("poi", json(poi, user, origin))
        }
        s.route("POST", "/pois/{id}/verify") {
            val poi = poi(p("id"))
            val user = user
            poi.photos += photos(this, user)
            poi.verifications++
            poi.lastVerifiedAt = now()
            JSONObject().put("poi", json(poi, user, origin))
        }
        for ((name, helpful) in listOf("helpful" to true, "unhelpful" to false)) s.route("POST", "/pois/{id}/$name") {
            val poi = poi(p("id"))
            poi.votes[user.id] = helpful
            JSONObject().put("helpfulCount", poi.votes.values.count { it }).put("unhelpfulCount", poi.votes.values.count { !it })
        }
        s.route("POST", "/pois/{id}/correct") {
            val poi = poi(p("id"))
            val user = user
            val errorTypes = strings("errorTypes").filter { it.isNotEmpty() }
            if (errorTypes.isEmpty()) throw HttpError(400, "请选择错误类型")
            val correction = JSONObject().put("id", newId()).put("userId", user.id).put("errorTypes", jsonArray(errorTypes))
                .put("description", opt("description")).put("photos", jsonArray(photos(this, user))).put("correctedFields", body.optJSONObject("correctedFields"))
                .put("reviewStatus", "pending").put("submittedAt", now())
            poi.corrections += correction
            JSONObject().put("correctionId", correction.get("id")).put("reviewStatus", "pending")
        }
    }
}
