// A stand-in for the app's backend (see StubServer.kt): cloud tracks and their points (idempotent create, points in
// chunks, a point id clash), annotations, publishing with privacy trims, discover with its sorts and filters, cities,
// likes, favourites, threaded comments, reports, follows, downloads, and the credit ledger (a member starts with
// 888; publishing earns 1 and unpublishing takes it back; downloading another rider's track costs 2 once and pays
// its author 2).
package com.elnedex.ridediary.stubs

import org.json.JSONObject

class Publication(var fields: JSONObject, val publishedAt: String, val routeNumber: Int) {
    val likes = linkedSetOf<String>()
    val favorites = linkedSetOf<String>()
    val downloads = linkedMapOf<String, String>()
    val comments = mutableListOf<JSONObject>()
    var views = 0
}

class Track(val id: String, var ownerId: String, var meta: JSONObject, val createdAt: String) {
    val points = linkedMapOf<String, JSONObject>()
    val annotations = linkedMapOf<String, JSONObject>()
    var publication: Publication? = null
    var updatedAt = createdAt
    fun orderedPoints() = points.values.sortedBy { it.optInt("sequence") }
}

class TrackStore(private val server: StubServer) {
    val tracks = linkedMapOf<String, Track>()
    private val pointOwner = mutableMapOf<String, String>()
    private val ledger = mutableListOf<Triple<String, Int, String>>()
    private val reports = mutableListOf<JSONObject>()
    private var routeNumbers = 0
    private val reasons = setOf("spam", "inappropriate", "illegal", "other")
    private val sorts = setOf("hot", "nearest", "latest", "recent")

    private fun own(call: Call, id: String): Track {
        val user = call.member()
        return tracks[id]?.takeIf { it.ownerId == user.id } ?: throw HttpError(404, "轨迹不存在")
    }
    fun published(id: String): Track = tracks[id]?.takeIf { it.publication != null } ?: throw HttpError(404, "轨迹不存在或未公开")

    fun reassign(from: String, to: String): Int {
        val moved = tracks.values.filter { it.ownerId == from }
        moved.forEach { it.ownerId = to }
        return moved.size
    }

    fun removeUser(userId: String) {
        tracks.values.filter { it.ownerId == userId }.forEach { delete(it) }
        server.auth.users.values.forEach { it.following.remove(userId) }
    }

    private fun delete(track: Track) {
        track.points.keys.forEach { pointOwner.remove(it) }
        tracks.remove(track.id)
    }

    // ── credits ──
    fun account(user: User): JSONObject {
        val entries = ledger.filter { it.first == user.id }.map { it.second } + if (user.role == "member") listOf(888) else emptyList()
        return JSONObject().put("userId", user.id).put("balance", entries.sum()).put("totalEarned", entries.filter { it > 0 }.sum())
            .put("totalSpent", -entries.filter { it < 0 }.sum())
    }

    private fun credit(userId: String, amount: Int, reason: String) { ledger += Triple(userId, amount, reason) }

    // ── JSON forms ──
    private fun summary(t: Track) = JSONObject().put("id", t.id).put("title", t.meta.getString("title"))
        .put("subtitle", t.meta.opt("subtitle")).put("routeDetail", t.meta.opt("routeDetail")).put("tags", t.meta.optJSONArray("tags") ?: jsonArray(emptyList()))
        .put("isPublished", t.publication != null).put("startedAt", t.meta.getString("startedAt")).put("endedAt", t.meta.opt("endedAt"))
        .put("durationSeconds", t.meta.optDouble("durationSeconds", 0.0)).put("totalDistanceMeters", t.meta.optDouble("totalDistanceMeters", 0.0))
        .put("pointCount", t.points.size).put("uploadStatus", if (t.points.isEmpty()) "pending" else "uploaded").put("updatedAt", t.updatedAt)

    /** The points others see: those within the privacy trims from the start and the end are left out. */
    fun publicPoints(t: Track, fields: JSONObject? = t.publication?.fields): List<JSONObject> {
        val pts = t.orderedPoints()
        val f = fields ?: return pts
        val along = pts.runningFold(0.0 to pts.firstOrNull()) { (d, prev), p ->
            d + distanceMeters(prev!!.getDouble("latitude"), prev.getDouble("longitude"), p.getDouble("latitude"), p.getDouble("longitude")) to p
        }.drop(1).map { it.first }
        val total = along.lastOrNull() ?: 0.0
        return pts.filterIndexed { i, _ -> along[i] >= f.getInt("privacyTrimStartMeters") && along[i] <= total - f.getInt("privacyTrimEndMeters") }
    }

    private fun ownerCounts(ownerId: String, viewer: User?) = server.auth.users[ownerId].let { owner ->
        Triple(owner?.following?.size ?: 0, server.auth.users.values.count { ownerId in it.following }, viewer?.following?.contains(ownerId) == true)
    }

    fun publishedJson(t: Track, viewer: User?): JSONObject {
        val pub = t.publication!!
        val owner = server.auth.users[t.ownerId]
        val pts = publicPoints(t)
        val step = maxOf(1, pts.size / 20)
        val preview = pts.filterIndexed { i, _ -> i % step == 0 }.map { JSONObject().put("latitude", it.get("latitude")).put("longitude", it.get("longitude")) }
        val (following, followers, isFollowing) = ownerCounts(t.ownerId, viewer)
        val vehicle = owner?.vehicleModelId?.let { server.catalog.models[it] }?.let { "${it.getString("brandName")} ${it.getString("displayName")}" }
        val json = JSONObject(pub.fields.toString()).put("id", t.id).put("ownerUserId", t.ownerId).put("ownerDisplayName", owner?.displayName)
            .put("ownerRiderGender", owner?.riderGender).put("ownerSignature", owner?.signature).put("ownerVehicleModel", vehicle)
            .put("previewPoints", jsonArray(preview)).put("startedAt", t.meta.getString("startedAt")).put("endedAt", t.meta.opt("endedAt"))
            .put("durationSeconds", t.meta.optDouble("durationSeconds", 0.0)).put("totalDistanceMeters", t.meta.optDouble("totalDistanceMeters", 0.0))
            .put("pointCount", pts.size).put("publishedAt", pub.publishedAt).put("routeNumber", pub.routeNumber)
            .put("likeCount", pub.likes.size).put("favoriteCount", pub.favorites.size).put("commentCount", pub.comments.size)
            .put("downloadCount", pub.downloads.size).put("viewCount", pub.views).put("ownerFollowingCount", following)
            .put("ownerFollowerCount", followers).put("isFollowingOwner", isFollowing).put("isLiked", viewer?.id in pub.likes)
            .put("isFavorited", viewer?.id in pub.favorites).put("isDownloaded", viewer?.id in pub.downloads)
        pts.firstOrNull()?.let { json.put("startLatitude", it.get("latitude")).put("startLongitude", it.get("longitude")) }
        return json
    }

    private fun commentJson(c: JSONObject) = JSONObject(c.toString()).put("displayName", server.auth.users[c.getString("userId")]?.displayName ?: "已注销用户")
        .put("replyToDisplayName", c.optString("replyToUserId").takeIf { it.isNotEmpty() }?.let { server.auth.users[it]?.displayName })

    private fun renderLine(pts: List<JSONObject>): JSONObject {
        val segments = mutableListOf<MutableList<List<Any>>>()
        pts.forEach { p ->
            if (segments.isEmpty() || p.optBoolean("startsNewSegment")) segments += mutableListOf<List<Any>>()
            segments.last() += listOf(p.get("longitude"), p.get("latitude"))
        }
        val geo = if (segments.size <= 1) JSONObject().put("type", "LineString").put("coordinates", jsonArray(segments.firstOrNull().orEmpty().map { jsonArray(it) }))
        else JSONObject().put("type", "MultiLineString").put("coordinates", jsonArray(segments.map { s -> jsonArray(s.map { jsonArray(it) }) }))
        return JSONObject().put("simplifiedGeojson", geo)
    }

    private fun annotationsOf(t: Track) = jsonArray(t.annotations.values)

    private fun metaFrom(call: Call, old: JSONObject?): JSONObject {
        val meta = old?.let { JSONObject(it.toString()) } ?: JSONObject()
        for (key in listOf("title", "subtitle", "routeDetail", "startedAt", "endedAt")) if (call.body.has(key)) meta.put(key, call.opt(key))
        for (key in listOf("durationSeconds", "totalDistanceMeters")) if (call.body.has(key)) meta.put(key, call.body.optDouble(key, 0.0))
        if (call.body.has("tags")) meta.put("tags", jsonArray(checkTags(call.strings("tags"))))
        if (meta.optString("title").isBlank()) throw HttpError(400, "title 不能为空")
        if (meta.optString("startedAt").isBlank()) throw HttpError(400, "startedAt 不能为空")
        return meta
    }

    private fun checkTags(tags: List<String>) = tags.filter { it.isNotEmpty() }.also {
        if (it.size > 10 || it.any { t -> t.length > 12 }) throw HttpError(400, "标签最多 10 个，每个最多 12 个字")
    }

    private fun sorted(list: List<Track>, sort: String, lat: Double?, lng: Double?): List<Track> = when (sort) {
        "hot" -> list.sortedWith(compareByDescending<Track> { t -> t.publication!!.let { it.likes.size * 3 + it.favorites.size * 3 + it.downloads.size * 5 + it.comments.size * 2 + it.views } }
            .thenByDescending { it.publication!!.publishedAt })
        "nearest" -> if (lat == null || lng == null) sorted(list, "latest", null, null)
        else list.sortedBy { t -> publicPoints(t).firstOrNull()?.let { distanceMeters(lat, lng, it.getDouble("latitude"), it.getDouble("longitude")) } ?: Double.MAX_VALUE }
        "recent" -> list.sortedByDescending { it.meta.getString("startedAt") }
        else -> list.sortedByDescending { it.publication!!.publishedAt }
    }

    fun routes(s: StubServer) {
        s.route("GET", "/tracks/discover") {
            val sort = q("sort") ?: "latest"
            if (sort !in sorts) throw HttpError(400, "不支持的排序方式")
            val keyword = q("keyword")?.lowercase()
            val lat = qDouble("lat"); val lng = qDouble("lng"); val maxDistance = qDouble("maxDistanceMeters")
            val found = tracks.values.filter { it.publication != null }.filter { t ->
                val f = t.publication!!.fields
                val tags = f.getJSONArray("tags").let { a -> (0 until a.length()).map { a.getString(it) } }
                (q("tag") == null || q("tag") in tags) && (q("ownerUserId") == null || t.ownerId == q("ownerUserId")) &&
                    (q("city") == null || q("city") == f.optString("startCity") || q("city") == f.optString("endCity")) &&
                    (keyword == null || (listOf("title", "description", "routeDetail", "startCity", "endCity").map { f.optString(it) } + tags)
                        .any { it.lowercase().contains(keyword) }) &&
                    (q("city") != null || lat == null || lng == null || maxDistance == null ||
                        publicPoints(t).firstOrNull()?.let { distanceMeters(lat, lng, it.getDouble("latitude"), it.getDouble("longitude")) <= maxDistance } == true)
            }
            val viewer = viewer
            val page = sorted(found, sort, lat, lng).drop(qInt("offset", 0).coerceAtLeast(0)).take(qInt("limit", 30).coerceIn(1, 100))
            JSONObject().put("tracks", jsonArray(page.map { publishedJson(it, viewer) }))
        }
        s.route("GET", "/tracks/discover/cities") {
            val counts = tracks.values.mapNotNull { it.publication?.fields?.optString("startCity")?.takeIf { c -> c.isNotEmpty() } }.groupingBy { it }.eachCount()
            val list = counts.entries.sortedByDescending { it.value }.map { (city, n) ->
                JSONObject().put("city", city).put("province", server.catalog.cities.first { it.name == city }.province).put("trackCount", n)
            }
            JSONObject().put("cities", jsonArray(list))
        }
        s.route("GET", "/tracks/mine/publications") {
            val user = user
            JSONObject().put("trackIds", jsonArray(tracks.values.filter { it.ownerId == user.id && it.publication != null }.map { it.id }))
        }
        s.route("GET", "/tracks/mine") {
            val user = member()
            val mine = tracks.values.filter { it.ownerId == user.id }.sortedByDescending { it.meta.getString("startedAt") }
            val page = if (q("limit") == null) mine else mine.drop(qInt("offset", 0).coerceAtLeast(0)).take(qInt("limit", 50).coerceAtLeast(1))
            JSONObject().put("tracks", jsonArray(page.map { summary(it) }))
        }
        s.route("GET", "/tracks/credits/rank") {
            user
            val members = server.auth.users.values.filter { it.role == "member" }.map { account(it) to it }
                .sortedWith(compareByDescending<Pair<JSONObject, User>> { it.first.getInt("balance") }.thenBy { it.second.displayName })
            val ranked = members.mapIndexed { i, (acc, u) -> JSONObject(acc.toString()).put("rank", i + 1).put("displayName", u.displayName) }
            val top = ranked.take(50).toMutableList()
            q("userId")?.let { id -> ranked.firstOrNull { it.getString("userId") == id && it !in top }?.let { top += it } }
            JSONObject().put("entries", jsonArray(top))
        }
        s.route("GET", "/tracks/credits/me") { JSONObject().put("account", account(user)) }
        s.route("POST", "/tracks") {
            val user = member()
            val id = str("id")
            val existing = tracks[id]
            if (existing != null && existing.ownerId != user.id) throw HttpError(409, "该轨迹已属于其他账号")
            if (existing != null) existing.apply { meta = metaFrom(this@route, meta); updatedAt = now() }
            else tracks[id] = Track(id, user.id, metaFrom(this, null), now())
            JSONObject().put("track", summary(tracks.getValue(id)))
        }
        s.route("POST", "/tracks/{id}/points") {
            val track = own(this, p("id"))
            val points = body.optJSONArray("points") ?: throw HttpError(400, "points 不能为空")
            if (points.length() > 200) throw HttpError(400, "每次最多上传 200 个轨迹点")
            val batch = (0 until points.length()).map { points.getJSONObject(it) }
            for (pt in batch) {
                val pid = pt.optString("id").ifBlank { throw HttpError(400, "轨迹点缺少 id") }
                if (pt.optString("timestamp").isBlank()) throw HttpError(400, "轨迹点缺少 timestamp")
                if (pt.optDouble("latitude", 91.0) !in -90.0..90.0 || pt.optDouble("longitude", 181.0) !in -180.0..180.0) throw HttpError(400, "轨迹点坐标不正确")
                val owner = pointOwner[pid]
                if (owner != null && owner != track.id) throw HttpError(409, "Point $pid already belongs to another track")
            }
            batch.forEach { pt -> pointOwner[pt.getString("id")] = track.id; track.points[pt.getString("id")] = pt }
            track.updatedAt = now()
            JSONObject().put("accepted", batch.size).put("pointCount", track.points.size)
        }
        s.route("GET", "/tracks/{id}") {
            val t = own(this, p("id"))
            JSONObject().put("track", summary(t)).put("points", jsonArray(t.orderedPoints())).put("annotations", annotationsOf(t)).put("annotationsEnabled", true)
        }
        s.route("PUT", "/tracks/{id}") {
            val t = own(this, p("id"))
            t.meta = metaFrom(this, t.meta); t.updatedAt = now()
            JSONObject().put("track", summary(t))
        }
        s.route("DELETE", "/tracks/{id}") {
            val t = own(this, p("id"))
            if (t.publication != null) credit(t.ownerId, -1, "unpublish:${t.id}")
            delete(t)
            null
        }
        s.route("POST", "/tracks/{id}/publish") {
            val t = own(this, p("id"))
            if (t.points.size < 2) throw HttpError(400, "轨迹点不足，无法发布")
            val trims = listOf("privacyTrimStartMeters", "privacyTrimEndMeters").map { body.optInt(it, 0) }
            if (trims.any { it !in 0..10000 }) throw HttpError(400, "隐私裁剪距离需在 0-10000 米之间")
            val fields = JSONObject().put("title", str("title")).put("description", opt("description")).put("routeDetail", opt("routeDetail"))
                .put("tags", jsonArray(checkTags(strings("tags")))).put("privacyTrimStartMeters", trims[0]).put("privacyTrimEndMeters", trims[1])
                .put("source", opt("source") ?: "self_recorded")
            val pts = publicPoints(t, fields)
            if (pts.size < 2) throw HttpError(400, "隐私裁剪后剩余轨迹点不足")
            listOf(pts.first() to "startCity", pts.last() to "endCity").forEach { (p, key) ->
                fields.put(key, server.catalog.cityAt(p.getDouble("latitude"), p.getDouble("longitude"))?.name)
            }
            val pub = t.publication ?: Publication(fields, now(), ++routeNumbers).also { t.publication = it; credit(t.ownerId, 1, "publish:${t.id}") }
            pub.fields = fields
            JSONObject().put("track", publishedJson(t, user))
        }
        s.route("DELETE", "/tracks/{id}/publish") {
            val t = own(this, p("id"))
            if (t.publication != null) { t.publication = null; credit(t.ownerId, -1, "unpublish:${t.id}") }
            null
        }
        s.route("GET", "/tracks/public/{id}") {
            val t = published(p("id"))
            t.publication!!.views++
            val pts = publicPoints(t)
            JSONObject().put("track", publishedJson(t, viewer)).put("points", jsonArray(pts)).put("renderLine", renderLine(pts))
                .put("annotations", annotationsOf(t)).put("comments", jsonArray(t.publication!!.comments.map { commentJson(it) }))
                .put("commentsEnabled", true).put("annotationsEnabled", true)
        }
        s.route("GET", "/tracks/public/{id}/share-link") { JSONObject().put("url", "$origin/tracks/public/${published(p("id")).id}") }
        for ((name, set) in listOf<Pair<String, (Publication) -> MutableSet<String>>>("like" to { it.likes }, "favorite" to { it.favorites })) {
            s.route("POST", "/tracks/{id}/$name") { val t = published(p("id")); set(t.publication!!) += member().id; JSONObject().put("track", publishedJson(t, user)) }
            s.route("DELETE", "/tracks/{id}/$name") { val t = published(p("id")); set(t.publication!!) -= member().id; JSONObject().put("track", publishedJson(t, user)) }
        }
        for (method in listOf("POST", "DELETE")) s.route(method, "/tracks/users/{ownerUserId}/follow") {
            val me = member()
            val owner = server.auth.user(p("ownerUserId"))
            if (owner.id == me.id) throw HttpError(400, "不能关注自己")
            if (method == "POST") me.following += owner.id else me.following -= owner.id
            val (following, followers, isFollowing) = ownerCounts(owner.id, me)
            JSONObject().put("ownerUserId", owner.id).put("ownerFollowingCount", following).put("ownerFollowerCount", followers)
                .put("isFollowingOwner", isFollowing)
                .put("tracks", jsonArray(sorted(tracks.values.filter { it.ownerId == owner.id && it.publication != null }, "latest", null, null).map { publishedJson(it, me) }))
        }
        s.route("POST", "/tracks/{id}/comments") {
            val t = published(p("id"))
            val me = member()
            val text = str("body")
            if (text.length > 500) throw HttpError(400, "评论最多 500 字")
            val comments = t.publication!!.comments
            val parent = opt("parentId")?.let { pid -> comments.firstOrNull { it.getString("id") == pid } ?: throw HttpError(404, "回复的评论不存在") }
            val id = opt("id") ?: newId()
            val comment = comments.firstOrNull { it.getString("id") == id } ?: JSONObject().put("id", id).put("trackId", t.id).put("userId", me.id)
                .put("body", text).put("createdAt", now()).put("parentId", parent?.getString("id")).put("replyToUserId", parent?.getString("userId"))
                .also { comments += it }
            JSONObject().put("comment", commentJson(comment)).put("track", publishedJson(t, me))
        }
        s.route("DELETE", "/tracks/{id}/comments/{cid}") {
            val t = published(p("id"))
            val me = member()
            val comments = t.publication!!.comments
            val c = comments.firstOrNull { it.getString("id") == p("cid") } ?: throw HttpError(404, "评论不存在")
            if (c.getString("userId") != me.id && t.ownerId != me.id) throw HttpError(403, "只能删除自己的评论")
            comments.removeAll { it === c || it.optString("parentId") == c.getString("id") }
            JSONObject().put("track", publishedJson(t, me))
        }
        s.route("POST", "/tracks/{id}/report") { report(this, "track", published(p("id")).id) }
        s.route("POST", "/tracks/comments/{id}/report") {
            val found = tracks.values.any { t -> t.publication?.comments?.any { it.getString("id") == p("id") } == true }
            report(this, "comment", if (found) p("id") else throw HttpError(404, "评论不存在"))
        }
        s.route("POST", "/tracks/{id}/annotations") {
            val t = own(this, p("id"))
            if (!body.optBoolean("safetyNoticeAccepted")) throw HttpError(400, "请先确认安全提示")
            val id = str("id")
            t.annotations[id] = JSONObject().put("id", id).put("note", opt("note")).put("latitude", body.optDouble("latitude"))
                .put("longitude", body.optDouble("longitude")).put("recordedAt", opt("recordedAt") ?: now()).put("createdAt", now())
            JSONObject().put("annotation", t.annotations[id])
        }
        s.route("PUT", "/tracks/{id}/annotations/{aid}") {
            val a = own(this, p("id")).annotations[p("aid")] ?: throw HttpError(404, "标注不存在")
            if (!body.optBoolean("safetyNoticeAccepted")) throw HttpError(400, "请先确认安全提示")
            JSONObject().put("annotation", a.put("note", str("note")))
        }
        s.route("DELETE", "/tracks/{id}/annotations/{aid}") {
            own(this, p("id")).annotations.remove(p("aid")) ?: throw HttpError(404, "标注不存在")
            null
        }
        s.route("POST", "/tracks/public/{id}/download") {
            val t = published(p("id"))
            val me = member()
            val pub = t.publication!!
            val first = me.id !in pub.downloads
            if (first && t.ownerId != me.id) {
                if (account(me).getInt("balance") < 2) throw HttpError(400, "贡献分不足，无法下载")
                credit(me.id, -2, "download:${t.id}"); credit(t.ownerId, 2, "downloaded:${t.id}")
            }
            if (first) pub.downloads[me.id] = now()
            JSONObject().put("track", publishedJson(t, me)).put("points", jsonArray(publicPoints(t))).put("annotations", annotationsOf(t))
                .put("download", JSONObject().put("downloadedAt", pub.downloads[me.id])).put("annotationsEnabled", true)
        }
    }

    private fun report(call: Call, type: String, id: String): JSONObject {
        val reason = call.str("reason")
        if (reason !in reasons) throw HttpError(400, "举报原因不正确")
        reports += JSONObject().put("targetType", type).put("targetId", id).put("userId", call.user.id).put("reason", reason)
            .put("description", call.opt("description")).put("createdAt", now())
        log("report of $type $id: $reason")
        return JSONObject().put("reported", true)
    }
}
