/*
 * Holds the client's stored settings and session state, and turns backend JSON into the app's
 * model objects. ApiClientCore keeps the base URL, device id and prompt flag in a plain
 * preferences file, and the guest/member session and pending migration session in an encrypted
 * one. Callers get a session through ensureGuestSession, which reuses a still-valid stored session
 * or registers a new guest through request. request is the single HTTP path: it sends JSON,
 * returns the parsed body, and turns failures into exceptions carrying a user-facing message. The
 * top-level extensions convert response objects into models, and convert sessions and vehicles
 * back into JSON for storage.
 */
package com.elnedex.ridediary.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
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
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClientCore(context: Context) {
    companion object {
        const val TAG = "RideDiaryApi"
        private const val KEY_BASE_URL = "apiBaseUrl"
        private const val KEY_SESSION = "guestSession"
        private const val KEY_PENDING_GUEST_DATA_MIGRATION_SESSION = "pendingGuestDataMigrationSession"
        private const val KEY_PENDING_GUEST_DATA_MIGRATION_DISMISSED = "pendingGuestDataMigrationDismissed"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val DEFAULT_BASE_URL = "https://api.backend.example"
        private const val DEFAULT_APP_VERSION = "0.1.0"
        /**
         * Reads through prefsForKey go to the encrypted store only for keys in this set, so any
         * new key that must be read from the encrypted store has to be added here too.
         */
        private val SENSITIVE_KEYS = setOf(KEY_SESSION, KEY_PENDING_GUEST_DATA_MIGRATION_SESSION)
    }

    internal val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)

    /**
     * Falls back to the default version when the package lookup throws or the version name is null
     * or blank; it is computed once per instance.
     */
    internal val appVersion: String by lazy {
        try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            packageInfo.versionName?.takeIf { it.isNotBlank() } ?: DEFAULT_APP_VERSION
        } catch (e: Exception) {
            DEFAULT_APP_VERSION
        }
    }

    /**
     * Built lazily, so the master key and encrypted file are only created on first session access;
     * both sensitive keys are read and written through this instance.
     */
    private val securePrefs by lazy {
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                "ride_diary_android_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Fall back to a separate plain preferences file when the encrypted store cannot be created.
            appContext.getSharedPreferences("ride_diary_android_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Every other key, such as the base URL, device id and dismissal flag, goes to the plain
     * preferences file.
     */
    private fun prefsForKey(key: String): SharedPreferences {
        return if (key in SENSITIVE_KEYS) securePrefs else preferences
    }

    var baseUrl: String
        get() = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) {
            preferences.edit().putString(KEY_BASE_URL, value.trim().trimEnd('/').ifBlank { DEFAULT_BASE_URL }).apply()
        }

    /**
     * A missing key gives null, and so does stored text that is not valid JSON or lacks
     * accessToken, because toGuestSession's failure is swallowed by runCatching.
     */
    private fun loadStoredSession(key: String): GuestSession? {
        val raw = prefsForKey(key).getString(key, null) ?: return null
        return runCatching { JSONObject(raw).toGuestSession() }.getOrNull()
    }

    /**
     * Valid means the four identity fields are non-blank and expiresAt parses as an ISO-8601
     * instant strictly after now; an unparseable or missing expiry counts as invalid.
     */
    fun loadValidGuestSession(): GuestSession? {
        val session = loadStoredSession(KEY_SESSION) ?: return null
        val expiresAt = runCatching { Instant.parse(session.expiresAt) }.getOrNull()
        return if (
            session.accessToken.isNotBlank() &&
            session.userId.isNotBlank() &&
            session.sessionId.isNotBlank() &&
            session.displayName.isNotBlank() &&
            expiresAt?.isAfter(Instant.now()) == true
        ) {
            session
        } else {
            null
        }
    }

    /**
     * True only for a parseable, already-past expiry on a session whose role is "member"; a guest
     * session or an unparseable expiry gives false.
     */
    fun hasExpiredStoredMemberSession(): Boolean {
        val session = loadStoredSession(KEY_SESSION) ?: return false
        val expiresAt = runCatching { Instant.parse(session.expiresAt) }.getOrNull() ?: return false
        return session.role == "member" && !expiresAt.isAfter(Instant.now())
    }

    /**
     * Unlike loadValidGuestSession, this checks only the expiry, so a stored session with blank
     * identity fields is still returned while unexpired.
     */
    fun loadValidPendingGuestDataMigrationSession(): GuestSession? {
        val session = loadStoredSession(KEY_PENDING_GUEST_DATA_MIGRATION_SESSION) ?: return null
        val expiresAt = runCatching { Instant.parse(session.expiresAt) }.getOrNull()
        return session.takeIf { expiresAt != null && expiresAt.isAfter(Instant.now()) }
    }

    /**
     * Passing null removes the entry; otherwise the session is written in the same nested layout
     * that toGuestSession reads back.
     */
    fun savePendingGuestDataMigrationSession(session: GuestSession?) {
        if (session == null) {
            securePrefs.edit().remove(KEY_PENDING_GUEST_DATA_MIGRATION_SESSION).apply()
        } else {
            securePrefs.edit().putString(KEY_PENDING_GUEST_DATA_MIGRATION_SESSION, session.toJson().toString()).apply()
        }
    }

    fun isGuestDataMigrationPromptDismissed(): Boolean {
        return preferences.getBoolean(KEY_PENDING_GUEST_DATA_MIGRATION_DISMISSED, false)
    }

    fun setGuestDataMigrationPromptDismissed(dismissed: Boolean) {
        preferences.edit().putBoolean(KEY_PENDING_GUEST_DATA_MIGRATION_DISMISSED, dismissed).apply()
    }

    fun clearGuestSession() {
        securePrefs.edit().remove(KEY_SESSION).apply()
    }

    internal fun saveSession(json: JSONObject) {
        securePrefs.edit().putString(KEY_SESSION, json.toString()).apply()
    }

    /**
     * The first call generates an id prefixed with "android-" and persists it, so later calls and
     * later guest registrations reuse the same value.
     */
    internal fun deviceId(): String {
        val existing = preferences.getString(KEY_DEVICE_ID, null)
        if (existing != null) return existing
        return "android-${java.util.UUID.randomUUID()}".also { id ->
            preferences.edit().putString(KEY_DEVICE_ID, id).apply()
        }
    }

    /**
     * Registers a guest for this device without an access token and returns the parsed session.
     */
    internal suspend fun createGuestSession(): GuestSession {
        val body = JSONObject()
            .put("deviceId", deviceId())
            .put("clientPlatform", "android")
            .put("appVersion", appVersion)
            .put("deviceName", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        val response = request("/auth/guest", method = "POST", body = body)
        // Parsing before saving means a response without accessToken throws here and leaves the
        // stored session unchanged.
        val session = response.toGuestSession()
        // Stores the raw response rather than session.toJson(), so any extra fields the server
        // returned are kept and later parsed by loadStoredSession.
        securePrefs.edit().putString(KEY_SESSION, response.toString()).apply()
        return session
    }

    /**
     * Order matters: a valid session wins; an expired member session throws so the user signs in
     * again instead of silently becoming a guest; only then is a new guest created.
     */
    suspend fun ensureGuestSession(): GuestSession {
        // Reuse only valid sessions; expired member tokens must be re-authenticated explicitly.
        loadValidGuestSession()?.let { return it }
        if (hasExpiredStoredMemberSession()) {
            throw IllegalStateException("会员登录已过期，请重新登录")
        }
        return createGuestSession()
    }

    fun updateBaseUrl(value: String) {
        baseUrl = value
    }

    /**
     * Runs on the IO dispatcher, so callers may invoke it from the main thread. Every failure
     * leaves as an exception; success returns the parsed response object.
     */
    internal suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, accessToken: String? = null): JSONObject = withContext(Dispatchers.IO) {
        try {
            // Path is appended verbatim, so it must begin with "/" and carry any query string
            // already encoded, for example with encodeQueryComponent.
            val url = "$baseUrl$path"
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("content-type", "application/json")
                accessToken?.let { setRequestProperty("authorization", "Bearer $it") }
                // Writing the body opens the connection, so all request properties must be set
                // before this block.
                if (body != null) {
                    doOutput = true
                    outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // Non-2xx responses read errorStream, which can be null; the text then becomes empty
            // and the message falls back to the HTTP-code text.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                val parsedMessage = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                // The first matching case wins: the contribution-rank 404 gets its own message, an
                // unknown-route message starting "Cannot GET " becomes a generic
                // unsupported-endpoint message, otherwise the server's message is used, and a 500
                // with no usable message reports "HTTP 500".
                val normalizedMessage = when {
                    path == "/tracks/credits/rank" && connection.responseCode == 404 ->
                        "贡献排名接口不可用，请检查后端版本或地址"
                    parsedMessage.startsWith("Cannot GET ") -> "当前后端不支持该接口，请检查后端版本或地址"
                    parsedMessage.isNotBlank() -> parsedMessage
                    else -> "服务器错误（HTTP ${connection.responseCode}）"
                }
                throw ApiException(connection.responseCode, normalizedMessage)
            }
            // An empty successful body yields an empty JSONObject; a non-JSON body throws
            // JSONException, which the generic catch below turns into the unknown-error message.
            JSONObject(text.ifBlank { "{}" })
        } catch (error: java.net.UnknownHostException) {
            Log.w(TAG, "request $method $path failed: host unreachable")
            throw IllegalStateException("无法连接服务器，请检查后端地址或网络")
        } catch (error: java.net.SocketTimeoutException) {
            Log.w(TAG, "request $method $path failed: timeout")
            throw IllegalStateException("连接服务器超时，请稍后重试")
        } catch (error: IllegalArgumentException) {
            Log.w(TAG, "request $method $path failed: invalid URL")
            throw IllegalStateException("后端地址格式不正确，请在\"我的\"页面检查")
        } catch (error: IllegalStateException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "request $method $path unexpected error: ${error.message}")
            throw IllegalStateException("未知网络错误，请稍后重试")
        }
    }
}

/**
 * Missing keys, JSON null and blank strings all give null; for example {"signature":"  "} yields
 * null.
 */
internal fun JSONObject.optNullableString(name: String): String? {
    if (isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() }
}

internal fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

/**
 * Uses getJSONObject, so an array element that is not an object throws JSONException instead of
 * being skipped.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { index -> transform(getJSONObject(index)) }

internal fun JSONArray.mapStrings(): List<String> =
    (0 until length()).map { index -> getString(index) }

internal fun encodeQueryComponent(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name())

/**
 * Trims each tag, drops empty ones, cuts each to 12 characters, then removes duplicates and keeps
 * the first 10. Because the cut comes before deduplication, two long tags sharing their first 12
 * characters collapse into one.
 */
internal fun sanitizeTrackTags(tags: List<String>): List<String> =
    tags.mapNotNull { tag ->
        tag.trim()
            .takeIf { it.isNotEmpty() }
            ?.take(12)
    }.distinct().take(10)

/**
 * Only the top-level accessToken is required and throws JSONException when absent; the user fields
 * are read from session.user and default to empty strings, and role defaults to "guest".
 */
internal fun JSONObject.toGuestSession(): GuestSession {
    val session = optJSONObject("session")
    val user = session?.optJSONObject("user")
    val accessToken = getString("accessToken")
    val hasPassword = optBoolean("hasPassword")
    val userId = user?.optString("userId").orEmpty()
    val sessionId = user?.optString("sessionId").orEmpty()
    val displayName = user?.optString("displayName").orEmpty()
    val phoneNumber = user?.optNullableString("phoneNumber")
    // Unlike optNullableString, this keeps a whitespace-only value and drops only an empty string.
    val riderGender = user?.takeUnless { it.isNull("riderGender") }?.optString("riderGender")?.takeIf { it.isNotEmpty() }
    val signature = user?.optNullableString("signature")
    val defaultVehicle = user?.optJSONObject("defaultVehicle")?.toUserVehicleProfile()
    val role = user?.optString("role")?.takeIf { it.isNotBlank() } ?: "guest"
    val issuedAt = session?.optString("issuedAt").orEmpty()
    // A top-level expiresAt takes precedence over session.expiresAt; both are empty when neither
    // is present, and loadValidGuestSession then rejects the session.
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
 * Writes expiresAt at both levels and nulls as JSONObject.NULL, so toGuestSession reads back the
 * same values it produced.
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
                    .put("signature", signature ?: JSONObject.NULL)
                    .put("defaultVehicle", defaultVehicle?.toJson() ?: JSONObject.NULL)
                    .put("role", role),
            ),
    )

/**
 * id, title, startedAt and publishedAt are required and throw JSONException when absent; counters
 * and flags default to zero or false.
 */
internal fun JSONObject.toPublishedTrack(): PublishedTrack =
    PublishedTrack(
        id = getString("id"),
        ownerUserId = optString("ownerUserId"),
        ownerDisplayName = optNullableString("ownerDisplayName"),
        ownerRiderGender = optNullableString("ownerRiderGender"),
        ownerVehicleModel = optNullableString("ownerVehicleModel"),
        ownerSignature = optNullableString("ownerSignature"),
        title = getString("title"),
        description = optNullableString("description"),
        routeDetail = optNullableString("routeDetail"),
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
        startCity = optNullableString("startCity"),
        endCity = optNullableString("endCity"),
    )

/**
 * id and timestamp are required; altitude and speed stay null when missing or JSON null.
 */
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
 * Builds drawing points from the simplifiedGeojson geometry; a missing geometry, missing
 * coordinates or any type other than LineString or MultiLineString gives an empty list.
 */
internal fun JSONObject.toRenderPoints(): List<TrackPoint> {
    val geojson = optJSONObject("simplifiedGeojson") ?: return emptyList()
    val type = geojson.optString("type")
    val coords = geojson.optJSONArray("coordinates") ?: return emptyList()
    val result = mutableListOf<TrackPoint>()
    // GeoJSON positions are [longitude, latitude]; returns (latitude, longitude).
    fun parseCoord(c: JSONArray): Pair<Double, Double> {
        val lng = c.getDouble(0)
        val lat = c.getDouble(1)
        return Pair(lat, lng)
    }
    // LineString points are numbered by index and never marked as segment starts.
    if (type == "LineString") {
        for (i in 0 until coords.length()) {
            val coord = coords.getJSONArray(i)
            val (lat, lng) = parseCoord(coord)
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
        // The sequence number continues across segments. For segments [[p,q],[r]] the ids are
        // rl-0, rl-1, rl-2, with startsNewSegment true, false, true, so the first point of the
        // first segment is flagged too.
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

/**
 * Every field except the three reply-related ones is required; a reply is marked by a non-blank
 * parentId.
 */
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

/**
 * createdAt falls back to recordedAt and may end up empty; hasMedia only checks that a non-null
 * media value exists, not its content.
 */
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
 * The body falls back to a fixed label when note is blank, and createdAt prefers recordedAt, then
 * createdAt, then the current time, so it is never empty.
 */
internal fun JSONObject.toLocalTrackAnnotation(trackId: String): LocalTrackAnnotation =
    LocalTrackAnnotation(
        id = getString("id"),
        trackId = trackId,
        body = optString("note").takeIf { it.isNotBlank() } ?: "地点标注",
        latitude = optDouble("latitude", 0.0),
        longitude = optDouble("longitude", 0.0),
        createdAt = optString("recordedAt").takeIf { it.isNotBlank() }
            ?: optString("createdAt").takeIf { it.isNotBlank() }
            ?: Instant.now().toString(),
    )

/**
 * Five identity fields are required; displacement and power stay null when missing or JSON null
 * instead of defaulting to zero.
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
        plate = optNullableString("plate"),
        note = optNullableString("note"),
    )

/**
 * Nullable fields are written as JSONObject.NULL so the keys stay present and toUserVehicleProfile
 * reads them back as null.
 */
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

/**
 * Only id is required; poiType defaults to "camera" when the key is absent.
 */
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
            // typeSpecific is always read as CameraSpecific whatever the poiType, and is null only
            // when the typeSpecific object is absent.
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
            // correctionStatus is null when the object is absent; an empty object gives a status
            // whose fields are all null.
            CorrectionStatus(
                correctionId = it.optNullableString("correctionId"),
                reviewStatus = it.optNullableString("reviewStatus"),
                submittedAt = it.optNullableString("submittedAt"),
            )
        },
    )
}

/**
 * key and url default to empty strings instead of null, so callers must treat an empty url as no
 * photo.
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
