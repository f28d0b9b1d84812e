// A stand-in for the app's backend, which can't be had: a small in-memory HTTP/JSON server for the endpoints that
// net/ calls. This file holds the HTTP plumbing, the router, the shared state and main(); the endpoint groups are in
// the other files of this folder. Errors answer {"message": ...} with an HTTP status, as the client reads them.
package com.elnedex.ridediary.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HttpError(val status: Int, message: String) : RuntimeException(message)

/** One request as a handler sees it: path parameters, query, JSON body and the caller's session. */
class Call(val server: StubServer, private val exchange: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val body: JSONObject) {
    val origin: String get() = "http://" + (exchange.requestHeaders.getFirst("host") ?: "127.0.0.1")
    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun qDouble(name: String): Double? = q(name)?.let { it.toDoubleOrNull() ?: throw HttpError(400, "$name 格式不正确") }
    fun qInt(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default

    /** A required, non-blank body string (trimmed). */
    fun str(name: String): String = opt(name) ?: throw HttpError(400, "$name 不能为空")
    fun opt(name: String): String? = if (body.isNull(name)) null else body.optString(name).trim().takeIf { it.isNotEmpty() }
    fun strings(name: String): List<String> = body.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getString(it).trim() } }.orEmpty()

    val token: String? get() = exchange.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
    val session: Session get() = server.auth.sessionFor(token)
    val user: User get() = server.auth.userOf(session)
    /** The caller's user, which must be a member (not a guest). */
    fun member(): User = user.also { if (it.role != "member") throw HttpError(403, "游客模式仅支持本地记录，请登录会员账号") }
    /** The caller's user when a valid token is sent, else null. */
    val viewer: User? get() = token?.let { runCatching { user }.getOrNull() }
}

private class Route(val method: String, val parts: List<String>, val handler: Call.() -> JSONObject?)

class StubServer(port: Int = 0, host: String = "127.0.0.1") {
    private val http = HttpServer.create(InetSocketAddress(host, port), 0)
    private val routes = mutableListOf<Route>()
    val auth = AuthStore(this)
    val catalog = Catalog()
    val tracks = TrackStore(this)
    val pois = PoiStore(this)
    val guides = GuideStore(this)
    /** The release described by /version.json (its fields are those the app's update check reads). */
    var release = JSONObject().put("latestVersionCode", 20).put("latestVersionName", "1.3.0").put("minVersionCode", 1)
        .put("downloadUrl", "").put("updateMessage", "")

    /** Logs every request line (main turns it on; verification codes and reports are always logged). */
    var logRequests = false
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        auth.routes(this); catalog.routes(this); tracks.routes(this); pois.routes(this); guides.routes(this)
        route("GET", "/version.json") { release }
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun route(method: String, path: String, handler: Call.() -> JSONObject?) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    fun start(): StubServer = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        var status = 200
        val reply: Any = try {
            val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val (route, params) = routes.asSequence().filter { it.method == method && it.parts.size == parts.size }
                .map { r -> r to match(r.parts, parts) }.firstOrNull { it.second != null }
                ?: throw HttpError(404, "Cannot $method $path")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw HttpError(400, "请求体不是有效的 JSON") }
            val result = route.handler(Call(this, exchange, params!!, query, body))
            if (result is RawReply) result else result ?: JSONObject()
        } catch (e: HttpError) {
            status = e.status
            JSONObject().put("statusCode", e.status).put("message", e.message)
        } catch (e: Exception) {
            status = 500
            JSONObject().put("statusCode", 500).put("message", "服务器内部错误：${e.message}")
        }
        val (type, bytes) = if (reply is RawReply) reply.type to reply.bytes else "application/json; charset=utf-8" to reply.toString().toByteArray()
        exchange.responseHeaders.set("content-type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        if (logRequests) log("$method ${exchange.requestURI} -> $status")
    }

    private fun match(pattern: List<String>, parts: List<String>): Map<String, String>? {
        val params = mutableMapOf<String, String>()
        for ((p, v) in pattern.zip(parts)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = v else if (p != v) return null
        }
        return params
    }
}

/** A non-JSON reply (photo bytes). */
class RawReply(val type: String, val bytes: ByteArray) : JSONObject()

fun log(line: String) = System.err.println("[stub-backend] $line")
fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
fun newId(): String = UUID.randomUUID().toString()
fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

/** Distance in metres between two WGS84 points (haversine). */
fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * 6_371_000.0 * Math.asin(Math.sqrt(a))
}

/**
 * Runs the stand-in backend alone: `main [port] [release.json]` (default port 8787), bound to 127.0.0.1 until stopped;
 * the optional file holds the release that /version.json describes.
 */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8787).apply { logRequests = true }
    args.getOrNull(1)?.let { server.release = JSONObject(java.io.File(it).readText()) }
    server.start()
    log("listening on ${server.baseUrl} (set the app's apiBaseUrl to it; update check: ${server.baseUrl}/version.json)")
    Thread.currentThread().join()
}
