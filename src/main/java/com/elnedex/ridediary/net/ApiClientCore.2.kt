package com.elnedex.ridediary.net

import com.elnedex.ridediary.model.CameraSpecific
import com.elnedex.ridediary.model.CorrectionStatus
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.model.PoiPhoto
import com.elnedex.ridediary.model.PublicTrackAnnotation
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackComment
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.model.TrackPreviewPoint
import com.elnedex.ridediary.model.UserVehicleProfile
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for a missing key, a JSON null and a blank string alike. isNull is checked first so
 * a JSON null never reaches optString.
 */
internal fun JSONObject.optNullableString(name: String): String? {
    if (isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() }
}

/**
 * Lets a missing array be treated as empty instead of null.
 */
internal fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

/**
 * Throws if any element is not a JSON object.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { index -> transform(getJSONObject(index)) }

internal fun JSONArray.mapStrings(): List<String> =
    (0 until length()).map { index -> getString(index) }

/**
 * Uses HTML form encoding, so a space becomes "+" rather than "%20".
 */
internal fun String.encodeQueryComponent(): String =
    URLEncoder.encode(this, Charsets.UTF_8.name())

/**
 * Order matters. Tags are trimmed, empties dropped and each cut to 12 characters before
 * deduplication, so tags sharing their first 12 characters collapse into one. Only then is the
 * list capped at 10. Example: ["  ab ", "", "ab", "abcdefghijklmnop"] gives ["ab",
 * "abcdefghijkl"].
 */
internal fun sanitizeTrackTags(tags: List<String>): List<String> =
    tags.mapNotNull { tag ->
        tag.trim()
            .takeIf { it.isNotEmpty() }
            ?.take(12)
    }.distinct().take(10)

internal fun JSONObject.toGuestSession(): GuestSession {
    val session = optJSONObject("session")
    val user = session?.optJSONObject("user")
    val accessToken = getString("accessToken")
    val hasPassword = optBoolean("hasPassword")
    val userId = user?.optString("userId").orEmpty()
    val sessionId = user?.optString("sessionId").orEmpty()
    val displayName = user?.optString("displayName").orEmpty()
    val phoneNumber = user?.optString("phoneNumber")?.takeIf { it.isNotBlank() }
    val riderGender = user?.optString("riderGender")?.takeIf { it.isNotEmpty() }
    val signature = user?.optString("signature")?.takeIf { it.isNotBlank() }
    // toUserVehicleProfile requires its string fields, so an incomplete defaultVehicle makes the
    // whole session parse throw.
    val defaultVehicle = user?.optJSONObject("defaultVehicle")?.toUserVehicleProfile()
    // A missing or blank role is treated as "guest".
    val role = user?.optString("role")?.takeIf { it.isNotBlank() } ?: "guest"
    val issuedAt = session?.optString("issuedAt").orEmpty()
    // The top-level expiresAt wins; the one nested in session is used only when the top-level
    // value is missing or blank.
    val expiresAt = optString("expiresAt").takeIf { it.isNotBlank() } ?: session?.optString("expiresAt").orEmpty()

    return GuestSession(
        accessToken = accessToken,
        userId = userId,
        sessionId = sessionId,
        displayName = displayName,
        phoneNumber = phoneNumber,
        riderGender = riderGender,
        signature = signature,
        defaultVehicle = defaultVehicle,
        role = role,
        hasPassword = hasPassword,
        issuedAt = issuedAt,
        expiresAt = expiresAt,
    )
}

/**
 * Writes expiresAt both at the top level and inside session, matching the layout toGuestSession
 * reads.
 */
internal fun GuestSession.toJson(): JSONObject = JSONObject()
    .put("accessToken", accessToken)
    .put("hasPassword", hasPassword)
    .put("expiresAt", expiresAt)
    .put(
        "session",
        JSONObject()
            .put("issuedAt", issuedAt)
            .put("expiresAt", expiresAt)
            .put(
                "user",
                JSONObject()
                    .put("userId", userId)
                    .put("sessionId", sessionId)
                    .put("displayName", displayName)
                    .put("phoneNumber", phoneNumber ?: JSONObject.NULL)
                    .put("riderGender", riderGender ?: JSONObject.NULL)
                    .put("defaultVehicle", defaultVehicle?.toJson() ?: JSONObject.NULL)
                    .put("role", role),
            ),
    )

/**
 * id, title, startedAt and publishedAt are required and throw when absent; every counter defaults
 * to 0.
 */
internal fun JSONObject.toPublishedTrack(): PublishedTrack =
    PublishedTrack(
        id = getString("id"),
        ownerUserId = optString("ownerUserId"),
        ownerDisplayName = optString("ownerDisplayName").takeIf { it.isNotBlank() },
        ownerRiderGender = optString("ownerRiderGender").takeIf { it.isNotBlank() },
        ownerVehicleModel = optString("ownerVehicleModel").takeIf { it.isNotBlank() },
        ownerSignature = optString("ownerSignature").takeIf { it.isNotBlank() },
        title = getString("title"),
        description = optString("description").takeIf { it.isNotBlank() },
        routeDetail = optString("routeDetail").takeIf { it.isNotBlank() },
        tags = optJSONArray("tags").orEmpty().mapStrings(),
        startLatitude = if (has("startLatitude") && !isNull("startLatitude")) optDouble("startLatitude") else null,
        startLongitude = if (has("startLongitude") && !isNull("startLongitude")) optDouble("startLongitude") else null,
        previewPoints = optJSONArray("previewPoints").orEmpty().mapObjects { item ->
            TrackPreviewPoint(
                latitude = item.optDouble("latitude", 0.0),
                longitude = item.optDouble("longitude", 0.0),
            )
        },
        startedAt = getString("startedAt"),
        endedAt = optString("endedAt").takeIf { it.isNotBlank() },
        durationSeconds = optDouble("durationSeconds", 0.0),
        totalDistanceMeters = optDouble("totalDistanceMeters", 0.0),
        pointCount = optInt("pointCount", 0),
        publishedAt = getString("publishedAt"),
        likeCount = optInt("likeCount", 0),
        favoriteCount = optInt("favoriteCount", 0),
        commentCount = optInt("commentCount", 0),
        downloadCount = optInt("downloadCount", 0),
        viewCount = optInt("viewCount", 0),
        ownerFollowingCount = optInt("ownerFollowingCount", 0),
        ownerFollowerCount = optInt("ownerFollowerCount", 0),
        isFollowingOwner = optBoolean("isFollowingOwner", false),
        isLiked = optBoolean("isLiked", false),
        isFavorited = optBoolean("isFavorited", false),
        isDownloaded = optBoolean("isDownloaded", false),
        privacyTrimStartMeters = optInt("privacyTrimStartMeters", optInt("privacyTrimMeters", 0)),
        privacyTrimEndMeters = optInt("privacyTrimEndMeters", optInt("privacyTrimMeters", 0)),
        qualityScore = optInt("qualityScore", 0),
        qualityTier = optInt("qualityTier", 0),
        routeNumber = optInt("routeNumber", 0),
        source = optString("source").takeIf { it.isNotBlank() },
        startCity = optString("startCity").takeIf { it.isNotBlank() },
        endCity = optString("endCity").takeIf { it.isNotBlank() },
    )

internal fun JSONObject.toTrackPoint(): TrackPoint =
    TrackPoint(
        id = getString("id"),
        timestamp = getString("timestamp"),
        latitude = optDouble("latitude", 0.0),
        longitude = optDouble("longitude", 0.0),
        altitude = if (has("altitude") && !isNull("altitude")) optDouble("altitude") else null,
        speed = if (has("speed") && !isNull("speed")) optDouble("speed") else null,
        sequence = optInt("sequence", 0),
        startsNewSegment = optBoolean("startsNewSegment", false),
    )

/**
 * Only LineString and MultiLineString are read; any other geometry type, or a missing geometry or
 * coordinate array, yields an empty list.
 */
internal fun JSONObject.toRenderPoints(): List<TrackPoint> {
    val geojson = optJSONObject("simplifiedGeojson") ?: return emptyList()
    val type = geojson.optString("type")
    val coords = geojson.optJSONArray("coordinates") ?: return emptyList()
    val result = mutableListOf<TrackPoint>()
    // GeoJSON positions are [longitude, latitude]; returns (latitude, longitude).
    fun parseCoord(c: JSONArray): Pair<Double, Double> {
        // Throws if a position has fewer than two numbers; a third (altitude) value is ignored.
        val lng = c.getDouble(0)
        val lat = c.getDouble(1)
        return Pair(lat, lng)
    }
    if (type == "LineString") {
        for (i in 0 until coords.length()) {
            val coord = coords.getJSONArray(i)
            val (lat, lng) = parseCoord(coord)
            // GeoJSON carries no time, so render points have an empty timestamp and no altitude or
            // speed.
            result.add(TrackPoint(
                id = "rl-$i",
                timestamp = "",
                latitude = lat,
                longitude = lng,
                altitude = null,
                speed = null,
                sequence = i,
                startsNewSegment = false,
            ))
        }
    } else if (type == "MultiLineString") {
        // The sequence keeps counting across segments, so ids stay unique. For [[p, q], [r]] the
        // sequences are 0, 1, 2 and startsNewSegment is true, false, true, including the very
        // first point.
        var seq = 0
        for (i in 0 until coords.length()) {
            val segment = coords.getJSONArray(i)
            for (j in 0 until segment.length()) {
                val coord = segment.getJSONArray(j)
                val (lat, lng) = parseCoord(coord)
                result.add(TrackPoint(
                    id = "rl-$seq",
                    timestamp = "",
                    latitude = lat,
                    longitude = lng,
                    altitude = null,
                    speed = null,
                    sequence = seq,
                    startsNewSegment = j == 0,
                ))
                seq++
            }
        }
    }
    return result
}

internal fun JSONObject.toTrackComment(): TrackComment =
    TrackComment(
        id = getString("id"),
        trackId = getString("trackId"),
        userId = getString("userId"),
        displayName = getString("displayName"),
        body = getString("body"),
        createdAt = getString("createdAt"),
        parentId = optNullableString("parentId"),
        replyToUserId = optNullableString("replyToUserId"),
        replyToDisplayName = optNullableString("replyToDisplayName"),
    )

internal fun JSONObject.toPublicTrackAnnotation(): PublicTrackAnnotation =
    PublicTrackAnnotation(
        id = getString("id"),
        note = optString("note").takeIf { it.isNotBlank() },
        latitude = optDouble("latitude", 0.0),
        longitude = optDouble("longitude", 0.0),
        recordedAt = optString("recordedAt").takeIf { it.isNotBlank() },
        createdAt = optString("createdAt").takeIf { it.isNotBlank() } ?: optString("recordedAt"),
        hasMedia = has("media") && !isNull("media"),
    )

/**
 * recordedAt falls back to createdAt and then to the current time, so parsing the same object
 * twice can give different timestamps.
 */
internal fun JSONObject.toLocalTrackAnnotation(trackId: String): LocalTrackAnnotation =
    LocalTrackAnnotation(
        id = getString("id"),
        trackId = trackId,
        note = optString("note").takeIf { it.isNotBlank() } ?: "地点标注",
        latitude = optDouble("latitude", 0.0),
        longitude = optDouble("longitude", 0.0),
        recordedAt = optString("recordedAt").takeIf { it.isNotBlank() }
            ?: optString("createdAt").takeIf { it.isNotBlank() }
            ?: Instant.now().toString(),
    )

/**
 * getString throws JSONException when any required field is missing.
 */
internal fun JSONObject.toUserVehicleProfile(): UserVehicleProfile =
    UserVehicleProfile(
        modelId = getString("modelId"),
        brandId = getString("brandId"),
        brandName = getString("brandName"),
        modelName = getString("modelName"),
        vehicleType = getString("vehicleType"),
        displacementCc = if (has("displacementCc") && !isNull("displacementCc")) optInt("displacementCc") else null,
        powerWatts = if (has("powerWatts") && !isNull("powerWatts")) optInt("powerWatts") else null,
        plate = optString("plate").takeIf { it.isNotBlank() },
        note = optString("note").takeIf { it.isNotBlank() },
    )

internal fun UserVehicleProfile.toJson(): JSONObject =
    JSONObject()
        .put("modelId", modelId)
        .put("brandId", brandId)
        .put("brandName", brandName)
        .put("modelName", modelName)
        .put("vehicleType", vehicleType)
        .put("displacementCc", displacementCc ?: JSONObject.NULL)
        .put("powerWatts", powerWatts ?: JSONObject.NULL)
        .put("plate", plate ?: JSONObject.NULL)
        .put("note", note ?: JSONObject.NULL)

internal fun JSONObject.toMapPOI(): MapPOI {
    val specific = optJSONObject("typeSpecific")
    val correction = optJSONObject("correctionStatus")
    return MapPOI(
        id = getString("id"),
        poiType = optString("poiType", "camera"),
        latitude = optDouble("latitude", 0.0),
        longitude = optDouble("longitude", 0.0),
        city = optNullableString("city"),
        district = optNullableString("district"),
        title = optNullableString("title"),
        description = optNullableString("description"),
        typeSpecific = specific?.let {
            // The typeSpecific object is always read as CameraSpecific, whatever poiType says.
            CameraSpecific(
                cameraType = it.optNullableString("cameraType"),
                restrictionType = it.optNullableString("restrictionType"),
                roadLevel = it.optNullableString("roadLevel"),
                roadName = it.optNullableString("roadName"),
                direction = it.optNullableString("direction"),
            )
        },
        verificationCount = optInt("verificationCount", 0),
        helpfulCount = optInt("helpfulCount", 0),
        unhelpfulCount = optInt("unhelpfulCount", 0),
        lastVerifiedAt = optNullableString("lastVerifiedAt"),
        source = optNullableString("source"),
        photoCount = optInt("photoCount", 0),
        photoUrls = optJSONArray("photoUrls").orEmpty().mapStrings(),
        photos = optJSONArray("photos").orEmpty().mapObjects { item -> item.toPoiPhoto() },
        correctionStatus = correction?.let {
            CorrectionStatus(
                correctionId = it.optNullableString("correctionId"),
                reviewStatus = it.optNullableString("reviewStatus"),
                submittedAt = it.optNullableString("submittedAt"),
            )
        },
    )
}

/**
 * key and url fall back to empty strings rather than null.
 */
internal fun JSONObject.toPoiPhoto(): PoiPhoto =
    PoiPhoto(
        key = optString("key", ""),
        url = optString("url", ""),
        originalName = optNullableString("originalName"),
        uploadedBy = optNullableString("uploadedBy"),
        uploadedAt = optNullableString("uploadedAt"),
        note = optNullableString("note"),
    )
