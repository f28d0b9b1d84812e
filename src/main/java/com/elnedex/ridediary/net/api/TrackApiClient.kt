/*
 * Wraps ApiClientCore with calls to the server's track endpoints: editing and deleting tracks,
 * discovering published tracks and cities, likes, favorites and follows, publishing, comments and
 * reports, annotations, and uploading and reading back a user's cloud tracks. Most methods first
 * call core.ensureGuestSession and pass its access token. getShareLink sends no token,
 * reportContent uses the token it is given, and listMyPublicationIds and the session-taking
 * overloads use the session they are handed, so several calls can share one session. Each response
 * is cast to JSONObject and turned into model objects by the shared converters, with a missing
 * array read as empty through orEmpty.
 */
package com.elnedex.ridediary.net.api

import com.elnedex.ridediary.model.CityWithCount
import com.elnedex.ridediary.model.CloudTrackDetail
import com.elnedex.ridediary.model.CloudTrackSummary
import com.elnedex.ridediary.model.DownloadedPublishedTrack
import com.elnedex.ridediary.model.FollowUserResponse
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.model.TrackComment
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.net.ApiClientCore
import com.elnedex.ridediary.net.encodeQueryComponent
import com.elnedex.ridediary.net.mapStrings
import com.elnedex.ridediary.net.orEmpty
import com.elnedex.ridediary.net.sanitizeTrackTags
import com.elnedex.ridediary.net.toLocalTrackAnnotation
import com.elnedex.ridediary.net.toPublicTrackAnnotation
import com.elnedex.ridediary.net.toPublishedTrack
import com.elnedex.ridediary.net.toRenderPoints
import com.elnedex.ridediary.net.toTrackComment
import com.elnedex.ridediary.net.toTrackPoint

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * 轨迹云端模块 API 客户端
 */
class TrackApiClient(private val core: ApiClientCore) {

    // ── 轨迹管理、发现与获取 ──

    suspend fun deleteTrack(trackId: String) {
        // The response is discarded; the method finishes once core.request returns.
        val session = core.ensureGuestSession()
        core.request("/tracks/$trackId", method = "DELETE", accessToken = session.accessToken)
    }

    /**
     * Partial update: only non-null arguments are put into the payload. For example, title = "A"
     * with everything else null sends {"title":"A"}. An empty string or an empty tag list is still
     * sent, because only null is skipped.
     */
    suspend fun updateTrackMetadata(
        trackId: String,
        title: String? = null,
        subtitle: String? = null,
        routeDetail: String? = null,
        tags: List<String>? = null,
    ) {
        val session = core.ensureGuestSession()
        val payload = JSONObject()
        title?.let { payload.put("title", it) }
        subtitle?.let { payload.put("subtitle", it) }
        routeDetail?.let { payload.put("routeDetail", it) }
        // Tags pass through sanitizeTrackTags here, as in publishTrack. createCloudTrack sends its
        // tags without this step.
        tags?.let { payload.put("tags", JSONArray(sanitizeTrackTags(it))) }
        core.request("/tracks/$trackId", method = "PUT", body = payload, accessToken = session.accessToken)
    }

    /**
     * Builds one page of the discover feed. The page size is fixed at 30 and negative offsets
     * become 0, so offset = -5 requests offset=0. Blank optional strings are treated as absent.
     */
    suspend fun listPublishedTracks(
        sort: String,
        tag: String?,
        offset: Int = 0,
        keyword: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        maxDistanceMeters: Int? = null,
        city: String? = null,
        ownerUserId: String? = null,
    ): List<PublishedTrack> {
        val session = core.ensureGuestSession()
        val safeOffset = offset.coerceAtLeast(0)

        // 去除控制字符并截断至 100 字符；空白关键字视为未提供
        val sanitizedKeyword = keyword?.let {
            it.replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), "")
                .trim()
                .take(100)
        }?.takeIf { it.isNotBlank() }

        // sort is always sent, even when blank, and is encoded like every other free-text value.
        // Numeric values are appended without encoding.
        val params = mutableListOf(
            "sort=${encodeQueryComponent(sort)}",
            "limit=30",
            "offset=$safeOffset",
        )
        if (!tag.isNullOrBlank()) {
            params += "tag=${encodeQueryComponent(tag)}"
        }
        if (sanitizedKeyword != null) {
            params += "keyword=${encodeQueryComponent(sanitizedKeyword)}"
        }
        if (!ownerUserId.isNullOrBlank()) {
            params += "ownerUserId=${encodeQueryComponent(ownerUserId)}"
        }
        // 城市过滤与 GPS 过滤互斥：城市优先
        if (!city.isNullOrBlank()) {
            params += "city=${encodeQueryComponent(city)}"
        } else if (lat != null && lng != null && maxDistanceMeters != null) {
            // The distance filter is sent only when lat, lng and maxDistanceMeters are all
            // non-null. With lat = 1.0, lng = 2.0 and maxDistanceMeters = null, no location
            // parameter is added at all.
            params += "lat=$lat"
            params += "lng=$lng"
            params += "maxDistanceMeters=$maxDistanceMeters"
        }
        val query = params.joinToString("&")
        // If core.request returns anything other than a JSONObject, this cast throws
        // ClassCastException. The same cast is used by every reading method below.
        val response = core.request("/tracks/discover?$query", accessToken = session.accessToken) as JSONObject
        val array = response.optJSONArray("tracks").orEmpty()
        val tracks = mutableListOf<PublishedTrack>()
        for (index in 0 until array.length()) {
            // getJSONObject throws if an element of the array is not an object, so one malformed
            // entry fails the whole page rather than being skipped.
            tracks += array.getJSONObject(index).toPublishedTrack()
        }
        return tracks
    }

    /**
     * city and province are read with getString, so an entry missing either one throws. A missing
     * trackCount becomes 0.
     */
    suspend fun listDiscoverCities(): List<CityWithCount> {
        val session = core.ensureGuestSession()
        val response = core.request("/tracks/discover/cities", accessToken = session.accessToken) as JSONObject
        val array = response.optJSONArray("cities").orEmpty()
        val result = mutableListOf<CityWithCount>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            result += CityWithCount(
                city = item.getString("city"),
                province = item.getString("province"),
                trackCount = item.optInt("trackCount", 0),
            )
        }
        return result
    }

    /**
     * Does not call ensureGuestSession; the caller supplies the session. toSet removes duplicate
     * ids returned by the server.
     */
    suspend fun listMyPublicationIds(session: GuestSession): Set<String> {
        val response = core.request("/tracks/mine/publications", accessToken = session.accessToken) as JSONObject
        return response.optJSONArray("trackIds").orEmpty().mapStrings().toSet()
    }

    suspend fun getPublicTrack(trackId: String): PublicTrackDetail {
        val session = core.ensureGuestSession()
        val response = core.request("/tracks/public/$trackId", accessToken = session.accessToken) as JSONObject
        // renderPoints is null only when "renderLine" is absent or JSON null. This keeps "no
        // render line" apart from a render line that has no points.
        val renderLine = response.takeIf { it.has("renderLine") && !it.isNull("renderLine") }?.getJSONObject("renderLine")
        // Both feature flags default to false when missing here, while getMyTrackDetail and
        // downloadPublishedTrack default annotationsEnabled to true.
        return PublicTrackDetail(
            track = response.getJSONObject("track").toPublishedTrack(),
            points = response.optJSONArray("points").orEmpty().let { arr ->
                List(arr.length()) { idx -> arr.getJSONObject(idx).toTrackPoint() }
            },
            renderPoints = renderLine?.toRenderPoints(),
            annotations = response.optJSONArray("annotations").orEmpty().let { arr ->
                List(arr.length()) { idx -> arr.getJSONObject(idx).toPublicTrackAnnotation() }
            },
            comments = response.optJSONArray("comments").orEmpty().let { arr ->
                List(arr.length()) { idx -> arr.getJSONObject(idx).toTrackComment() }
            },
            commentsEnabled = response.optBoolean("commentsEnabled", false),
            annotationsEnabled = response.optBoolean("annotationsEnabled", false),
        )
    }

    suspend fun getShareLink(trackId: String): String {
        // No accessToken is passed, so this request is made without a session token.
        val response = core.request("/tracks/public/$trackId/share-link") as JSONObject
        return response.getString("url")
    }

    /**
     * active picks the verb: true sends POST to add the like and false sends DELETE to remove it.
     * The server's updated track from the response is returned, so counts come from the server,
     * not from local arithmetic.
     */
    suspend fun setLike(trackId: String, active: Boolean): PublishedTrack {
        val session = core.ensureGuestSession()
        val response = core.request(
            path = "/tracks/$trackId/like",
            method = if (active) "POST" else "DELETE",
            accessToken = session.accessToken,
        ) as JSONObject
        return response.getJSONObject("track").toPublishedTrack()
    }

    /**
     * Same POST/DELETE toggle as setLike, against the favorite endpoint.
     */
    suspend fun setFavorite(trackId: String, active: Boolean): PublishedTrack {
        val session = core.ensureGuestSession()
        val response = core.request(
            path = "/tracks/$trackId/favorite",
            method = if (active) "POST" else "DELETE",
            accessToken = session.accessToken,
        ) as JSONObject
        return response.getJSONObject("track").toPublishedTrack()
    }

    /**
     * When the response's ownerUserId is missing or blank, the argument is used instead. Counts
     * default to 0 and the follow flag to false.
     */
    suspend fun setUserFollow(ownerUserId: String, active: Boolean): FollowUserResponse {
        val session = core.ensureGuestSession()
        val response = core.request(
            path = "/tracks/users/$ownerUserId/follow",
            method = if (active) "POST" else "DELETE",
            accessToken = session.accessToken,
        ) as JSONObject
        return FollowUserResponse(
            ownerUserId = response.optString("ownerUserId").ifBlank { ownerUserId },
            ownerFollowingCount = response.optInt("ownerFollowingCount", 0),
            ownerFollowerCount = response.optInt("ownerFollowerCount", 0),
            isFollowingOwner = response.optBoolean("isFollowingOwner", false),
            tracks = response.optJSONArray("tracks").orEmpty().let { arr ->
                List(arr.length()) { idx -> arr.getJSONObject(idx).toPublishedTrack() }
            },
        )
    }

    // ── 发布管理 ──

    suspend fun publishTrack(
        track: LocalRideTrack,
        privacyTrimStartMeters: Int,
        privacyTrimEndMeters: Int,
        source: String = "self_recorded",
    ): PublishedTrack {
        // Sends the local track's metadata to publish it and returns the server's published view.
        val session = core.ensureGuestSession()
        val tags = sanitizeTrackTags(track.tags)
        // A subtitle or route detail that is blank, or exactly equal to its fixed prompt text, is
        // sent as JSON null instead of being dropped. Both trim distances are clamped to 0..10000,
        // so 12000 sends 10000 and -1 sends 0.
        val payload = JSONObject()
            .put("title", track.title)
            .put(
                "description",
                track.subtitle.takeIf { !it.isNullOrBlank() && it != "请对路线进行描述" } ?: JSONObject.NULL,
            )
            .put(
                "routeDetail",
                track.routeDetail.takeIf { !it.isNullOrBlank() && it != "请填写路线详情" } ?: JSONObject.NULL,
            )
            .put("tags", JSONArray(tags))
            .put("privacyTrimStartMeters", privacyTrimStartMeters.coerceIn(0, 10000))
            .put("privacyTrimEndMeters", privacyTrimEndMeters.coerceIn(0, 10000))
            .put("source", source)
        val response = core.request(
            path = "/tracks/${track.id}/publish",
            method = "POST",
            body = payload,
            accessToken = session.accessToken,
        ) as JSONObject
        return response.getJSONObject("track").toPublishedTrack()
    }

    /**
     * Uses the same path as publishTrack with DELETE. The response is ignored.
     */
    suspend fun unpublishTrack(trackId: String) {
        val session = core.ensureGuestSession()
        core.request("/tracks/$trackId/publish", method = "DELETE", accessToken = session.accessToken)
    }

    // ── 评论与举报 ──

    suspend fun createComment(trackId: String, body: String, parentId: String? = null): Pair<TrackComment, PublishedTrack> {
        // A random UUID is created on each call, so retrying a failed call sends a different
        // comment id. parentId is added only when non-null, which makes the comment a reply. The
        // returned pair holds the created comment and the updated track.
        val session = core.ensureGuestSession()
        val payload = JSONObject().put("id", UUID.randomUUID().toString()).put("body", body).apply {
            if (parentId != null) put("parentId", parentId)
        }
        val response = core.request("/tracks/$trackId/comments", method = "POST", body = payload, accessToken = session.accessToken) as JSONObject
        return response.getJSONObject("comment").toTrackComment() to response.getJSONObject("track").toPublishedTrack()
    }

    suspend fun deleteComment(trackId: String, commentId: String): PublishedTrack {
        val session = core.ensureGuestSession()
        // Returns the track from the response so the caller can refresh counts after the deletion.
        val response = core.request("/tracks/$trackId/comments/$commentId", method = "DELETE", accessToken = session.accessToken) as JSONObject
        return response.getJSONObject("track").toPublishedTrack()
    }

    suspend fun reportContent(
        targetType: String,
        targetId: String,
        reason: String,
        description: String? = null,
        token: String,
    ) {
        // Only the exact string "track" selects the track report path. Any other targetType,
        // including a misspelling, is reported as a comment.
        val path = if (targetType == "track") {
            "/tracks/$targetId/report"
        } else {
            "/tracks/comments/$targetId/report"
        }
        // The description key is omitted when null. An empty string is still sent.
        val payload = JSONObject().apply {
            put("reason", reason)
            description?.let { put("description", it) }
        }
        // Uses the caller's token directly; no guest session is ensured here.
        core.request(path, method = "POST", body = payload, accessToken = token)
    }

    // ── 轨迹批注 ──

    suspend fun createTrackAnnotation(annotation: LocalTrackAnnotation) {
        // The local body is sent as "note" and createdAt as "recordedAt". bindingMethod is always
        // "manual" and safetyNoticeAccepted is always true. The track id comes from the annotation
        // itself, not from a separate argument.
        val session = core.ensureGuestSession()
        val payload = JSONObject()
            .put("id", annotation.id)
            .put("note", annotation.body)
            .put("latitude", annotation.latitude)
            .put("longitude", annotation.longitude)
            .put("recordedAt", annotation.createdAt)
            .put("bindingMethod", "manual")
            .put("safetyNoticeAccepted", true)
        core.request("/tracks/${annotation.trackId}/annotations", method = "POST", body = payload, accessToken = session.accessToken)
    }

    suspend fun updateTrackAnnotation(trackId: String, annotationId: String, note: String) {
        val session = core.ensureGuestSession()
        // Only the note text and the safety flag are sent; the position cannot be changed through
        // this call.
        val payload = JSONObject()
            .put("note", note)
            .put("safetyNoticeAccepted", true)
        core.request("/tracks/$trackId/annotations/$annotationId", method = "PUT", body = payload, accessToken = session.accessToken)
    }

    suspend fun deleteTrackAnnotation(trackId: String, annotationId: String) {
        val session = core.ensureGuestSession()
        // The response is ignored.
        core.request("/tracks/$trackId/annotations/$annotationId", method = "DELETE", accessToken = session.accessToken)
    }

    // ── 云端轨迹同步 ──

    suspend fun createCloudTrack(track: LocalRideTrack) {
        val session = core.ensureGuestSession()
        // Convenience overload that ensures a session and then delegates.
        createCloudTrack(track, session)
    }

    suspend fun createCloudTrack(track: LocalRideTrack, session: GuestSession) {
        // Creates the cloud record for a local track. coordinateSystem is always "wgs84". subtitle
        // and routeDetail are left out when blank, and tags when the list is empty. The tags are
        // not passed through sanitizeTrackTags.
        val payload = JSONObject()
            .put("id", track.id)
            .put("title", track.title)
            .put("startedAt", track.startedAt)
            .put("endedAt", track.endedAt)
            .put("durationSeconds", track.durationSeconds)
            .put("totalDistanceMeters", track.totalDistanceMeters)
            .put("coordinateSystem", "wgs84")
        if (!track.subtitle.isNullOrBlank()) {
            payload.put("subtitle", track.subtitle)
        }
        if (!track.routeDetail.isNullOrBlank()) {
            payload.put("routeDetail", track.routeDetail)
        }
        if (track.tags.isNotEmpty()) {
            payload.put("tags", JSONArray(track.tags))
        }
        // Positional arguments in the order path, method, body, token, the same order the named
        // calls use elsewhere.
        core.request("/tracks", "POST", payload, session.accessToken)
    }

    suspend fun uploadTrackPoints(trackId: String, points: List<TrackPoint>, sequenceOffset: Int) {
        val session = core.ensureGuestSession()
        // Ensures a session and delegates to the overload below.
        uploadTrackPoints(trackId, points, sequenceOffset, session)
    }

    suspend fun uploadTrackPoints(
        trackId: String,
        points: List<TrackPoint>,
        sequenceOffset: Int,
        session: GuestSession,
    ) {
        val payload = JSONObject()
        val array = JSONArray()
        // Each point's sequence is its index plus sequenceOffset. With sequenceOffset = 200 and
        // three points, the sequences are 200, 201 and 202, so the caller uploading in batches
        // passes the number of points already sent. A null altitude or speed becomes 0.0, and the
        // accuracies and course are always the constants shown.
        points.forEachIndexed { index, point ->
            array.put(
                JSONObject()
                    .put("id", point.id)
                    .put("timestamp", point.timestamp)
                    .put("latitude", point.latitude)
                    .put("longitude", point.longitude)
                    .put("altitude", point.altitude ?: 0.0)
                    .put("speed", point.speed ?: 0.0)
                    .put("horizontalAccuracy", 5.0)
                    .put("verticalAccuracy", 8.0)
                    .put("course", 0.0)
                    .put("sequence", index + sequenceOffset)
                    .put("startsNewSegment", point.startsNewSegment),
            )
        }
        payload.put("points", array)
        core.request("/tracks/$trackId/points", "POST", payload, session.accessToken)
    }

    /**
     * Ensures a session and delegates to the overload below.
     */
    suspend fun listMyTracks(limit: Int? = null, offset: Int = 0): List<CloudTrackSummary> {
        val session = core.ensureGuestSession()
        return listMyTracks(session, limit, offset)
    }

    suspend fun listMyTracks(session: GuestSession, limit: Int? = null, offset: Int = 0): List<CloudTrackSummary> {
        val query = mutableListOf<String>()
        // offset is sent only together with limit. With limit = null any offset is ignored and the
        // path is plain "/tracks/mine". limit = 20 with offset = -3 gives
        // "/tracks/mine?limit=20&offset=0".
        if (limit != null) {
            query += "limit=$limit"
            query += "offset=${offset.coerceAtLeast(0)}"
        }
        val suffix = query.joinToString("&")
        val path = if (suffix.isEmpty()) "/tracks/mine" else "/tracks/mine?$suffix"
        val response = core.request(path, accessToken = session.accessToken) as JSONObject
        val array = response.optJSONArray("tracks").orEmpty()
        val tracks = mutableListOf<CloudTrackSummary>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // id, title, startedAt and updatedAt use getString and throw when missing. Optional
            // strings that come back blank become null, and blank tags are dropped. This mapping
            // is duplicated in getMyTrackDetail, so the two must be changed together.
            tracks += CloudTrackSummary(
                id = item.getString("id"),
                title = item.getString("title"),
                subtitle = item.optString("subtitle").takeIf { it.isNotBlank() },
                routeDetail = item.optString("routeDetail").takeIf { it.isNotBlank() },
                tags = item.optJSONArray("tags")?.let { arr ->
                    List(arr.length()) { idx -> arr.optString(idx).takeIf { s -> s.isNotBlank() } }.filterNotNull()
                } ?: emptyList(),
                isPublished = item.optBoolean("isPublished", false),
                startedAt = item.getString("startedAt"),
                endedAt = item.optString("endedAt").takeIf { it.isNotBlank() },
                durationSeconds = item.optDouble("durationSeconds", 0.0),
                totalDistanceMeters = item.optDouble("totalDistanceMeters", 0.0),
                pointCount = item.optInt("pointCount", 0),
                uploadStatus = item.optString("uploadStatus"),
                updatedAt = item.getString("updatedAt"),
            )
        }
        return tracks
    }

    suspend fun getMyTrackDetail(trackId: String): CloudTrackDetail {
        val session = core.ensureGuestSession()
        return getMyTrackDetail(trackId, session)
    }

    /**
     * Same summary mapping as listMyTracks. The annotations are bound to the trackId argument
     * rather than to an id read from the response.
     */
    suspend fun getMyTrackDetail(trackId: String, session: GuestSession): CloudTrackDetail {
        val response = core.request("/tracks/$trackId", accessToken = session.accessToken) as JSONObject
        val summaryJson = response.getJSONObject("track")
        val summary = CloudTrackSummary(
            id = summaryJson.getString("id"),
            title = summaryJson.getString("title"),
            subtitle = summaryJson.optString("subtitle").takeIf { it.isNotBlank() },
            routeDetail = summaryJson.optString("routeDetail").takeIf { it.isNotBlank() },
            tags = summaryJson.optJSONArray("tags")?.let { arr ->
                List(arr.length()) { idx -> arr.optString(idx).takeIf { s -> s.isNotBlank() } }.filterNotNull()
            } ?: emptyList(),
            isPublished = summaryJson.optBoolean("isPublished", false),
            startedAt = summaryJson.getString("startedAt"),
            endedAt = summaryJson.optString("endedAt").takeIf { it.isNotBlank() },
            durationSeconds = summaryJson.optDouble("durationSeconds", 0.0),
            totalDistanceMeters = summaryJson.optDouble("totalDistanceMeters", 0.0),
            pointCount = summaryJson.optInt("pointCount", 0),
            uploadStatus = summaryJson.optString("uploadStatus"),
            updatedAt = summaryJson.getString("updatedAt"),
        )
        val pointsArray = response.optJSONArray("points").orEmpty()
        val points = mutableListOf<TrackPoint>()
        for (i in 0 until pointsArray.length()) {
            points += pointsArray.getJSONObject(i).toTrackPoint()
        }
        val annotationsArray = response.optJSONArray("annotations").orEmpty()
        val annotations = mutableListOf<LocalTrackAnnotation>()
        for (i in 0 until annotationsArray.length()) {
            annotations += annotationsArray.getJSONObject(i).toLocalTrackAnnotation(trackId)
        }
        return CloudTrackDetail(
            track = summary,
            points = points,
            annotations = annotations,
            annotationsEnabled = response.optBoolean("annotationsEnabled", true),
        )
    }

    /**
     * Uses POST, not GET, to download a published track. The nested "download" object and its
     * downloadedAt value are required and throw when absent, while annotationsEnabled defaults to
     * true.
     */
    suspend fun downloadPublishedTrack(trackId: String): DownloadedPublishedTrack {
        val session = core.ensureGuestSession()
        val response = core.request(
            path = "/tracks/public/$trackId/download",
            method = "POST",
            accessToken = session.accessToken,
        ) as JSONObject
        return DownloadedPublishedTrack(
            track = response.getJSONObject("track").toPublishedTrack(),
            points = response.optJSONArray("points").orEmpty().let { arr ->
                List(arr.length()) { idx -> arr.getJSONObject(idx).toTrackPoint() }
            },
            annotations = response.optJSONArray("annotations").orEmpty().let { arr ->
                List(arr.length()) { idx -> arr.getJSONObject(idx).toLocalTrackAnnotation(trackId) }
            },
            downloadedAt = response.getJSONObject("download").getString("downloadedAt"),
            annotationsEnabled = response.optBoolean("annotationsEnabled", true),
        )
    }
}
