/*
 * Wraps the server's route-guide endpoints, covering listing, regions, detail, create/update,
 * likes, ridden marks, comments, track suggestions and reports, all over a shared ApiClientCore.
 * Every call except getShareLink first obtains a guest session from the core and passes its access
 * token to core.request. Requests are built either as encoded query strings or as JSONObject
 * payloads, and each JSON response is turned into model objects by the private extension
 * converters at the bottom. Arrays in responses pass through orEmpty before iteration, while
 * required fields are read with getString or getJSONObject, which throw JSONException when the key
 * is absent.
 */
package com.elnedex.ridediary.net.api

import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideCity
import com.elnedex.ridediary.model.RouteGuideComment
import com.elnedex.ridediary.model.RouteGuideDetail
import com.elnedex.ridediary.model.RouteGuideRegion
import com.elnedex.ridediary.model.RouteGuideTrackRef
import com.elnedex.ridediary.net.ApiClientCore
import com.elnedex.ridediary.net.encodeQueryComponent
import com.elnedex.ridediary.net.mapStrings
import com.elnedex.ridediary.net.optNullableString
import com.elnedex.ridediary.net.orEmpty
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Holds no state of its own, so every session and transport detail lives in the injected core and
 * is shared with whatever else uses it.
 */
class RouteGuideApiClient(private val core: ApiClientCore) {

    /**
     * Fetches one page of guides and returns it with the server's hasMore flag. Blank province or
     * city is left out of the query, so no filter is applied, and mine and ridden are sent only
     * when true. A negative offset is clamped, so offset -5 is sent as offset=0.
     */
    suspend fun listGuides(
        province: String?,
        city: String?,
        sort: String,
        offset: Int,
        mine: Boolean = false,
        ridden: Boolean = false
    ): Pair<List<RouteGuide>, Boolean> {
        val authState = core.ensureGuestSession()
        val params = mutableListOf<String>()
        params += "sort=${encodeQueryComponent(sort)}"
        // The page size is fixed here, so with this limit the page after offset 0 would start at
        // offset 30.
        params += "limit=30"
        params += "offset=${offset.coerceAtLeast(0)}"
        if (!province.isNullOrBlank()) params += "province=${encodeQueryComponent(province)}"
        if (!city.isNullOrBlank()) params += "city=${encodeQueryComponent(city)}"
        if (mine) params += "mine=true"
        if (ridden) params += "ridden=true"
        val response = core.request(
            path = "/route-guides?${params.joinToString("&")}",
            accessToken = authState.accessToken
        )
        val guidesJson = response.optJSONArray("guides").orEmpty()
        val guides = (0 until guidesJson.length()).map { index ->
            guidesJson.getJSONObject(index).toRouteGuide()
        }
        // A response without hasMore yields false, which reports that no further page exists.
        return guides to response.optBoolean("hasMore", false)
    }

    /**
     * Returns each province with its cities and their guide counts. A city with no guideCount gets
     * 0, but a missing province or city name throws.
     */
    suspend fun listRegions(): List<RouteGuideRegion> {
        val authState = core.ensureGuestSession()
        val response = core.request(
            path = "/route-guides/regions",
            accessToken = authState.accessToken
        )
        val regionsJson = response.optJSONArray("regions").orEmpty()
        return (0 until regionsJson.length()).map { index ->
            val regionJson = regionsJson.getJSONObject(index)
            val citiesJson = regionJson.optJSONArray("cities").orEmpty()
            RouteGuideRegion(
                province = regionJson.getString("province"),
                cities = (0 until citiesJson.length()).map { cityIndex ->
                    val cityJson = citiesJson.getJSONObject(cityIndex)
                    RouteGuideCity(
                        name = cityJson.getString("name"),
                        guideCount = cityJson.optInt("guideCount", 0)
                    )
                }
            )
        }
    }

    /**
     * Loads one guide with its comments and linked tracks. The guide object is required, while
     * comments and tracks are optional in the response.
     */
    suspend fun getGuide(id: String): RouteGuideDetail {
        val authState = core.ensureGuestSession()
        val response = core.request(
            path = "/route-guides/$id",
            accessToken = authState.accessToken
        )
        val guide = response.getJSONObject("guide").toRouteGuide()
        val commentsJson = response.optJSONArray("comments").orEmpty()
        val comments = (0 until commentsJson.length()).map { index ->
            commentsJson.getJSONObject(index).toRouteGuideComment()
        }
        val tracksJson = response.optJSONArray("tracks").orEmpty()
        val tracks = (0 until tracksJson.length()).map { index ->
            tracksJson.getJSONObject(index).toRouteGuideTrackRef()
        }
        return RouteGuideDetail(guide, comments, tracks)
    }

    /**
     * Unlike the other calls, this does not establish a guest session first and passes no access
     * token argument, relying on core.request's defaults.
     */
    suspend fun getShareLink(id: String): String {
        val response = core.request(path = "/route-guides/$id/share-link")
        return response.getString("url")
    }

    /**
     * The caller supplies the new guide's id in the payload, and the server's stored guide is
     * parsed back from the response.
     */
    suspend fun createGuide(
        id: String,
        title: String,
        province: String,
        city: String,
        body: String,
        trackIds: List<String>
    ): RouteGuide {
        val authState = core.ensureGuestSession()
        val payload = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("province", province)
            .put("city", city)
            .put("body", body)
        // An empty list leaves the trackIds key out entirely rather than sending an empty array.
        if (trackIds.isNotEmpty()) {
            payload.put("trackIds", JSONArray(trackIds))
        }
        val response = core.request(
            path = "/route-guides",
            method = "POST",
            body = payload,
            accessToken = authState.accessToken
        )
        return response.getJSONObject("guide").toRouteGuide()
    }

    /**
     * Sends the editable fields with PUT. The id goes only in the path, not the body. Returns the
     * updated guide together with its track references from the same response.
     */
    suspend fun updateGuide(
        id: String,
        title: String,
        province: String,
        city: String,
        body: String,
        trackIds: List<String>
    ): Pair<RouteGuide, List<RouteGuideTrackRef>> {
        val authState = core.ensureGuestSession()
        val payload = JSONObject()
            .put("title", title)
            .put("province", province)
            .put("city", city)
            .put("body", body)
        // As in createGuide, an empty track list omits the key instead of sending an empty array.
        if (trackIds.isNotEmpty()) {
            payload.put("trackIds", JSONArray(trackIds))
        }
        val response = core.request(
            path = "/route-guides/$id",
            method = "PUT",
            body = payload,
            accessToken = authState.accessToken
        )
        val guide = response.getJSONObject("guide").toRouteGuide()
        val tracksJson = response.optJSONArray("tracks").orEmpty()
        val tracks = (0 until tracksJson.length()).map { index ->
            tracksJson.getJSONObject(index).toRouteGuideTrackRef()
        }
        return guide to tracks
    }

    /**
     * The flag picks the verb, POST to like and DELETE to unlike, and the guide is re-read from
     * the response so its counts and isLiked reflect the server.
     */
    suspend fun setLike(id: String, active: Boolean): RouteGuide {
        val authState = core.ensureGuestSession()
        val response = core.request(
            path = "/route-guides/$id/like",
            method = if (active) "POST" else "DELETE",
            accessToken = authState.accessToken
        )
        return response.getJSONObject("guide").toRouteGuide()
    }

    /**
     * Mirrors setLike for the ridden mark: POST sets it, DELETE clears it, and the returned guide
     * carries the new riddenCount and isRidden.
     */
    suspend fun setRidden(id: String, active: Boolean): RouteGuide {
        val authState = core.ensureGuestSession()
        val response = core.request(
            path = "/route-guides/$id/ridden",
            method = if (active) "POST" else "DELETE",
            accessToken = authState.accessToken
        )
        return response.getJSONObject("guide").toRouteGuide()
    }

    /**
     * Posts a comment or, with parentId, a reply. Returns the created comment along with the
     * refreshed guide so the caller can update commentCount.
     */
    suspend fun createComment(
        id: String,
        body: String,
        parentId: String? = null
    ): Pair<RouteGuideComment, RouteGuide> {
        val authState = core.ensureGuestSession()
        val payload = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("body", body)
        if (parentId != null) payload.put("parentId", parentId)
        val response = core.request(
            path = "/route-guides/$id/comments",
            method = "POST",
            body = payload,
            accessToken = authState.accessToken
        )
        val comment = response.getJSONObject("comment").toRouteGuideComment()
        val guide = response.getJSONObject("guide").toRouteGuide()
        return comment to guide
    }

    /**
     * Deleting returns the refreshed guide rather than the removed comment.
     */
    suspend fun deleteComment(id: String, commentId: String): RouteGuide {
        val authState = core.ensureGuestSession()
        val response = core.request(
            path = "/route-guides/$id/comments/$commentId",
            method = "DELETE",
            accessToken = authState.accessToken
        )
        return response.getJSONObject("guide").toRouteGuide()
    }

    /**
     * Asks the server for tracks matching a city and the draft text. City is always sent, even
     * when blank, while blank title or body are omitted. The limit is passed through unclamped.
     */
    suspend fun suggestTracks(
        city: String,
        title: String,
        body: String,
        limit: Int = 10
    ): List<RouteGuideTrackRef> {
        val authState = core.ensureGuestSession()
        val params = mutableListOf("city=${encodeQueryComponent(city)}")
        if (title.isNotBlank()) params += "title=${encodeQueryComponent(title)}"
        if (body.isNotBlank()) params += "body=${encodeQueryComponent(body)}"
        params += "limit=$limit"
        val response = core.request(
            path = "/route-guides/suggest-tracks?${params.joinToString("&")}",
            accessToken = authState.accessToken
        )
        val tracksJson = response.optJSONArray("tracks").orEmpty()
        return (0 until tracksJson.length()).map { index ->
            tracksJson.getJSONObject(index).toRouteGuideTrackRef()
        }
    }

    /**
     * The response body is ignored. Any failure raised by core.request propagates to the caller.
     */
    suspend fun reportGuide(id: String, reason: String) {
        val authState = core.ensureGuestSession()
        val payload = JSONObject().put("reason", reason)
        core.request(
            path = "/route-guides/$id/report",
            method = "POST",
            body = payload,
            accessToken = authState.accessToken
        )
    }

    /**
     * Shared by every call that returns a guide. The ids, names, text and createdAt are required
     * and throw if missing. Absent counters default to 0, absent flags to false, and absent
     * trackIds to an empty list.
     */
    private fun JSONObject.toRouteGuide(): RouteGuide = RouteGuide(
        id = getString("id"),
        userId = getString("userId"),
        displayName = getString("displayName"),
        title = getString("title"),
        province = getString("province"),
        city = getString("city"),
        body = getString("body"),
        viewCount = optInt("viewCount", 0),
        likeCount = optInt("likeCount", 0),
        riddenCount = optInt("riddenCount", 0),
        commentCount = optInt("commentCount", 0),
        isLiked = optBoolean("isLiked", false),
        isRidden = optBoolean("isRidden", false),
        trackIds = optJSONArray("trackIds").orEmpty().mapStrings(),
        createdAt = getString("createdAt")
    )

    /**
     * Top-level comments come back with parentId and the reply-to fields as null, read through
     * optNullableString instead of getString.
     */
    private fun JSONObject.toRouteGuideComment(): RouteGuideComment = RouteGuideComment(
        id = getString("id"),
        guideId = getString("guideId"),
        userId = getString("userId"),
        displayName = getString("displayName"),
        body = getString("body"),
        createdAt = getString("createdAt"),
        parentId = optNullableString("parentId"),
        replyToUserId = optNullableString("replyToUserId"),
        replyToDisplayName = optNullableString("replyToDisplayName")
    )

    /**
     * optString yields an empty string for a missing description, and takeIf turns that or any
     * blank value into null. A missing distance becomes 0.0 meters.
     */
    private fun JSONObject.toRouteGuideTrackRef(): RouteGuideTrackRef = RouteGuideTrackRef(
        id = getString("id"),
        title = getString("title"),
        description = optString("description").takeIf { it.isNotBlank() },
        tags = optJSONArray("tags").orEmpty().mapStrings(),
        totalDistanceMeters = optDouble("totalDistanceMeters", 0.0)
    )
}
