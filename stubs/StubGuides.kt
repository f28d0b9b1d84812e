// A stand-in for the app's backend (see StubServer.kt): route guides written by members, listed by province and
// city with sorts (latest, or hot/popular by likes, ridden marks, comments and views), regions, likes, "ridden"
// marks, threaded comments, reports and the published tracks a guide suggests.
package com.elnedex.ridediary.stubs

import org.json.JSONObject

class Guide(val id: String, var userId: String, var fields: JSONObject, val createdAt: String) {
    val likes = linkedSetOf<String>()
    val ridden = linkedSetOf<String>()
    val comments = mutableListOf<JSONObject>()
    var views = 0
}

class GuideStore(private val server: StubServer) {
    val guides = linkedMapOf<String, Guide>()
    private val reports = mutableListOf<JSONObject>()

    private fun guide(id: String) = guides[id] ?: throw HttpError(404, "攻略不存在")

    fun reassign(from: String, to: String): Int {
        val moved = guides.values.filter { it.userId == from }
        moved.forEach { it.userId = to }
        return moved.size
    }

    private fun json(g: Guide, viewer: User?) = JSONObject(g.fields.toString()).put("id", g.id).put("userId", g.userId)
        .put("displayName", server.auth.users[g.userId]?.displayName ?: "已注销用户").put("viewCount", g.views)
        .put("likeCount", g.likes.size).put("riddenCount", g.ridden.size).put("commentCount", g.comments.size)
        .put("isLiked", viewer?.id in g.likes).put("isRidden", viewer?.id in g.ridden).put("createdAt", g.createdAt)

    private fun trackRef(t: Track): JSONObject {
        val f = t.publication!!.fields
        return JSONObject().put("id", t.id).put("title", f.getString("title")).put("description", f.opt("description"))
            .put("tags", f.getJSONArray("tags")).put("totalDistanceMeters", t.meta.optDouble("totalDistanceMeters", 0.0))
    }

    private fun refs(g: Guide) = jsonArray(g.fields.getJSONArray("trackIds").let { a -> (0 until a.length()).map { a.getString(it) } }
        .mapNotNull { server.tracks.tracks[it]?.takeIf { t -> t.publication != null } }.map { trackRef(it) })

    private fun fieldsFrom(call: Call): JSONObject {
        val ids = call.strings("trackIds").distinct()
        ids.forEach { server.tracks.published(it) }
        val title = call.str("title")
        if (title.length > 40) throw HttpError(400, "标题最多 40 个字")
        return JSONObject().put("title", title).put("province", call.str("province")).put("city", call.str("city"))
            .put("body", call.str("body")).put("trackIds", jsonArray(ids))
    }

    private fun mine(call: Call, id: String): Guide = guide(id).also { if (it.userId != call.member().id) throw HttpError(403, "只能修改自己的攻略") }

    fun routes(s: StubServer) {
        s.route("GET", "/route-guides") {
            val viewer = viewer
            val found = guides.values.filter { g ->
                (q("province") == null || g.fields.getString("province") == q("province")) && (q("city") == null || g.fields.getString("city") == q("city")) &&
                    (q("mine") != "true" || g.userId == viewer?.id) && (q("ridden") != "true" || viewer?.id in g.ridden)
            }
            val ordered = when (q("sort") ?: "latest") {
                "latest" -> found.sortedByDescending { it.createdAt }
                "hot", "popular" -> found.sortedByDescending { it.likes.size * 3 + it.ridden.size * 3 + it.comments.size * 2 + it.views }
                else -> throw HttpError(400, "不支持的排序方式")
            }
            val offset = qInt("offset", 0).coerceAtLeast(0)
            val limit = qInt("limit", 30).coerceIn(1, 100)
            JSONObject().put("guides", jsonArray(ordered.drop(offset).take(limit).map { json(it, viewer) })).put("hasMore", ordered.size > offset + limit)
        }
        s.route("GET", "/route-guides/regions") {
            // Every seeded city, so a first guide can be placed anywhere, plus the cities guides name.
            val counts = guides.values.groupingBy { it.fields.getString("province") to it.fields.getString("city") }.eachCount()
            val regions = (server.catalog.cities.map { it.province to it.name } + counts.keys).distinct().groupBy({ it.first }, { it.second })
                .map { (province, cities) ->
                    JSONObject().put("province", province).put("cities", jsonArray(cities.map { city ->
                        JSONObject().put("name", city).put("guideCount", counts[province to city] ?: 0)
                    }))
                }
            JSONObject().put("regions", jsonArray(regions))
        }
        s.route("GET", "/route-guides/suggest-tracks") {
            val city = q("city")
            val words = "${q("title").orEmpty()} ${q("body").orEmpty()}".lowercase()
            val found = server.tracks.tracks.values.filter { t ->
                val f = t.publication?.fields ?: return@filter false
                city == null || f.optString("startCity") == city || f.optString("endCity") == city
            }.sortedByDescending { t ->
                val f = t.publication!!.fields
                val tags = f.getJSONArray("tags").let { a -> (0 until a.length()).map { a.getString(it) } }
                (tags + f.getString("title")).count { it.isNotBlank() && words.contains(it.lowercase()) } * 10 + t.publication!!.likes.size
            }
            JSONObject().put("tracks", jsonArray(found.take(qInt("limit", 10).coerceIn(1, 50)).map { trackRef(it) }))
        }
        s.route("GET", "/route-guides/{id}") {
            val g = guide(p("id"))
            g.views++
            JSONObject().put("guide", json(g, viewer)).put("comments", jsonArray(g.comments.map { commentJson(it) })).put("tracks", refs(g))
        }
        s.route("GET", "/route-guides/{id}/share-link") { JSONObject().put("url", "$origin/route-guides/${guide(p("id")).id}") }
        s.route("POST", "/route-guides") {
            val me = member()
            val id = str("id")
            if (id in guides) throw HttpError(409, "攻略已存在")
            val g = Guide(id, me.id, fieldsFrom(this), now()).also { guides[id] = it }
            JSONObject().put("guide", json(g, me))
        }
        s.route("PUT", "/route-guides/{id}") {
            val g = mine(this, p("id"))
            g.fields = fieldsFrom(this)
            JSONObject().put("guide", json(g, user)).put("tracks", refs(g))
        }
        for ((name, set) in listOf<Pair<String, (Guide) -> MutableSet<String>>>("like" to { it.likes }, "ridden" to { it.ridden })) {
            s.route("POST", "/route-guides/{id}/$name") { val g = guide(p("id")); set(g) += member().id; JSONObject().put("guide", json(g, user)) }
            s.route("DELETE", "/route-guides/{id}/$name") { val g = guide(p("id")); set(g) -= member().id; JSONObject().put("guide", json(g, user)) }
        }
        s.route("POST", "/route-guides/{id}/comments") {
            val g = guide(p("id"))
            val me = member()
            val text = str("body")
            if (text.length > 500) throw HttpError(400, "评论最多 500 字")
            val parent = opt("parentId")?.let { pid -> g.comments.firstOrNull { it.getString("id") == pid } ?: throw HttpError(404, "回复的评论不存在") }
            val id = opt("id") ?: newId()
            val comment = g.comments.firstOrNull { it.getString("id") == id } ?: JSONObject().put("id", id).put("guideId", g.id).put("userId", me.id)
                .put("body", text).put("createdAt", now()).put("parentId", parent?.getString("id")).put("replyToUserId", parent?.getString("userId"))
                .also { g.comments += it }
            JSONObject().put("comment", commentJson(comment)).put("guide", json(g, me))
        }
        s.route("DELETE", "/route-guides/{id}/comments/{cid}") {
            val g = guide(p("id"))
            val me = member()
            val c = g.comments.firstOrNull { it.getString("id") == p("cid") } ?: throw HttpError(404, "评论不存在")
            if (c.getString("userId") != me.id && g.userId != me.id) throw HttpError(403, "只能删除自己的评论")
            g.comments.removeAll { it === c || it.optString("parentId") == c.getString("id") }
            JSONObject().put("guide", json(g, me))
        }
        s.route("POST", "/route-guides/{id}/report") {
            val g = guide(p("id"))
            val reason = str("reason")
            if (reason !in setOf("spam", "inappropriate", "illegal", "other")) throw HttpError(400, "举报原因不正确")
            reports += JSONObject().put("guideId", g.id).put("userId", user.id).put("reason", reason).put("createdAt", now())
            log("report of route guide ${g.id}: $reason")
            JSONObject().put("reported", true)
        }
    }

    private fun commentJson(c: JSONObject) = JSONObject(c.toString()).put("displayName", server.auth.users[c.getString("userId")]?.displayName ?: "已注销用户")
        .put("replyToDisplayName", c.optString("replyToUserId").takeIf { it.isNotEmpty() }?.let { server.auth.users[it]?.displayName })
}
