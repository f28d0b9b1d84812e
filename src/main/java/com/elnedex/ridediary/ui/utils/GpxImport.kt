package com.elnedex.ridediary.ui.utils

import android.content.Context
import android.net.Uri
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * GPX 文件导入解析。
 *
 * 本类提供通过 XmlPullParser 流式解析 GPX XML 文件并输出结构化数据的能力：
 *
 * - **安全解析**：尽力禁用 external-general-entities、external-parameter-entities，
 *   启用 disallow-doctype-decl，防御 XXE 攻击。
 * - **容错优先**：trkpt 级字段（ele/time/speed）缺失不导致整体失败；
 *   仅当有效点数 < 50 或 > 30,000，或无 GPX 元素时抛出错误。
 * - **速度单位检测**：超过 30% 的正 speed 值 > 160 km/h（按 m/s 计）时判定为 km/h → 自动除以 3.6 转 m/s。
 * - **去重**：相邻连续相同经纬度+同段落点去重。
 * - **安全截断**：文件大小上限 5 MB，点数上限 30,000。
 * - **只导入第一个 trk** 的轨迹点。
 *
 * 调用方负责通过 [android.content.Context.getContentResolver] 获取 [android.net.Uri] 对应的 GPX XML 内容，
 * 然后调用 [parse] 获取结构化结果 [ImportResult]。
 */
object GpxImport {

    // ── 常量 ──

    private const val MAX_FILE_SIZE = 5 * 1024 * 1024

    private const val MAX_POINTS = 30_000

    private const val MIN_POINTS = 50

    // 160 km/h expressed in m/s
    private const val MAX_REASONABLE_SPEED_MPS = 44.44444444444444

    private const val SPEED_UNIT_KMH_DETECTION_THRESHOLD = 0.3

    // ── 时间戳格式化器 ──

    /**
     * GPX 时间戳格式候选，按优先级排列。
     * 所有格式均使用 Locale.US 避免区域差异，统一用 UTC 解析。
     */
    private val iso8601Formatters: List<SimpleDateFormat> = listOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
    )

    /**
     * startedAt/updatedAt 及轨迹点时间戳的输出格式。
     * 使用 UTC 毫秒格式。
     */
    private val exportTimestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // ════════════════════════════════════════════
    // 公共 API
    // ════════════════════════════════════════════

    /**
     * 从 [Uri] 读取 GPX XML 文件内容。
     *
     * - 通过 [android.content.Context.getContentResolver] 打开 Uri 输入流。
     * - 编码探测：UTF-8 → GBK → ISO-8859-1 Latin-1。
     *
     * @param uri   文件 Uri
     * @param context 用于获取 ContentResolver 的上下文
     * @return 文件内容字符串
     * @throws GpxImportError.CannotReadFile 无法读取文件
     * @throws GpxImportError.FileTooLarge 文件超过 5 MB 限制
     */
    fun readFileContent(uri: Uri, context: Context): String {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw GpxImportError.CannotReadFile()

        // use closes the stream even if reading throws.
        val bytes = inputStream.use { it.readBytes() }

        // 文件大小限制
        if (bytes.size > MAX_FILE_SIZE) {
            throw GpxImportError.FileTooLarge()
        }

        // 编码探测：UTF-8 → GBK → ISO-8859-1
        val rawString = try {
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        } catch (_: Exception) {
            try {
                String(bytes, charset("GBK"))
            } catch (_: Exception) {
                String(bytes, Charsets.ISO_8859_1)
            }
        }

        return rawString
    }

    /**
     * 解析 GPX XML 内容为结构化数据。
     *
     * 使用 XmlPullParser 进行流式解析，并尽力启用安全配置：
     * - 禁用 external-general-entities
     * - 禁用 external-parameter-entities
     * - 启用 disallow-doctype-decl
     *
     * @param xmlString GPX XML 字符串内容
     * @param filename  原始文件名（用于标题生成）
     * @param fileModificationDate  文件修改日期（Unix 毫秒），用于无时间戳回退：
     *                              - 首个无可用时间戳的点用文件修改时间（无则用当前时间）
     *                              - 之后无可用时间戳的点用前一点时间戳 + 3 秒
     * @return [ImportResult] 包含完整解析结果
     * @throws GpxImportError 解析失败时抛出对应错误（详见 [GpxImportError]）
     */
    fun parse(xmlString: String, filename: String, fileModificationDate: Long? = null): ImportResult {
        // Case-insensitive check for the GPX root element
        if (!xmlString.contains("<gpx", ignoreCase = true)) {
            throw GpxImportError.NotGpxFormat()
        }

        // 创建安全的 XmlPullParser
        val parser = createSecureParser()

        parser.setInput(StringReader(xmlString))
        // 不设置 feature("FEATURE_PROCESS_NAMESPACES")，因为安全 parser 已启用 namespaceAware

        // ── 解析状态 ──
        val rawTrkpts = mutableListOf<RawTrkpt>()
        val rawWpts = mutableListOf<RawWpt>()
        val elementPath = mutableListOf<String>()

        // Track-level metadata
        var trkName: String? = null
        var trkDesc: String? = null

        // Top-level metadata
        var metadataName: String? = null
        var metadataDesc: String? = null

        // Track parsing state
        var inTrack = false
        var trackCount = 0
        var inTrackSegment = false
        var currentFirstInSegment = true

        // Segment/point-level state for the current trkpt
        var trkptLat: Double? = null
        var trkptLon: Double? = null
        var trkptEle: Double? = null
        var trkptTime: String? = null
        var trkptSpeed: Double? = null
        var segmentTime: String? = null

        // Waypoint parsing state
        var wptLat: Double? = null
        var wptLon: Double? = null
        var wptName: String? = null
        var wptDesc: String? = null

        // Character data accumulator
        var charBuffer = StringBuilder()

        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // With namespace awareness on, name is the local name without prefix.
                    // Lowercasing makes every tag match below case-insensitive.
                    val tagName = parser.name.lowercase()
                    elementPath.add(tagName)

                    when (tagName) {
                        "trk" -> {
                            // Only the first <trk> is imported
                            trackCount++
                            if (trackCount == 1) {
                                inTrack = true
                            }
                        }
                        "trkseg" -> {
                            if (inTrack) {
                                inTrackSegment = true
                                // The first point recorded after each <trkseg> start is flagged
                                // startsNewSegment. The very first point of the track is always
                                // flagged as well.
                                currentFirstInSegment = true
                                segmentTime = null
                            }
                        }
                        "trkpt" -> {
                            if (inTrack && inTrackSegment) {
                                trkptLat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                                trkptLon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                                trkptEle = null
                                trkptTime = null
                                trkptSpeed = null
                            }
                        }
                        "wpt" -> {
                            wptLat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                            wptLon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                            wptName = null
                            wptDesc = null
                        }
                    }
                    // The buffer is reset at every start and end tag, so an element's text holds
                    // only the characters after its last child tag. Text before a nested child is
                    // discarded.
                    charBuffer = StringBuilder()
                }

                XmlPullParser.TEXT -> {
                    // Text is appended rather than assigned, so character data delivered over
                    // several TEXT events is joined.
                    charBuffer.append(parser.text)
                }

                XmlPullParser.END_TAG -> {
                    val tagName = parser.name.lowercase()
                    val text = charBuffer.toString().trim()

                    when (tagName) {
                        "trk" -> {
                            if (inTrack) {
                                inTrack = false
                                inTrackSegment = false
                            }
                        }

                        "trkseg" -> {
                            inTrackSegment = false
                            segmentTime = null
                            currentFirstInSegment = true
                        }

                        "trkpt" -> {
                            if (inTrack && trkptLat != null && trkptLon != null) {
                                // Inherit time from segment if point has none
                                val timeStr = trkptTime ?: segmentTime

                                rawTrkpts.add(
                                    RawTrkpt(
                                        lat = trkptLat!!,
                                        lon = trkptLon!!,
                                        ele = trkptEle,
                                        time = timeStr,
                                        speed = trkptSpeed,
                                        startsNewSegment = currentFirstInSegment,
                                    )
                                )
                                currentFirstInSegment = false
                            }
                        }

                        "wpt" -> {
                            if (wptLat != null && wptLon != null) {
                                rawWpts.add(
                                    RawWpt(
                                        lat = wptLat!!,
                                        lon = wptLon!!,
                                        name = wptName ?: "标注${rawWpts.size + 1}",
                                        desc = wptDesc ?: "",
                                    )
                                )
                            }
                        }

                        // ── Metadata fields ──
                        "name" -> {
                            if (isInsideMetadata(elementPath) && elementPath.getOrNull(elementPath.lastIndex - 1) == "metadata") {
                                metadataName = text
                            } else if (isInsideTrk(elementPath) && !isInsideTrkseg(elementPath) && !isInsideTrkpt(elementPath)) {
                                // Last trk-level name wins
                                trkName = text
                            } else if (isInsideWpt(elementPath)) {
                                wptName = text
                            }
                        }

                        "desc" -> {
                            if (isInsideMetadata(elementPath)) {
                                metadataDesc = text
                            } else if (isInsideTrk(elementPath) && !isInsideTrkseg(elementPath) && !isInsideTrkpt(elementPath)) {
                                trkDesc = text
                            } else if (isInsideWpt(elementPath)) {
                                wptDesc = text
                            }
                        }

                        "time" -> {
                            // Empty <time> text is ignored, so an empty tag never overrides an
                            // inherited segment time.
                            if (isInsideTrkpt(elementPath) && text.isNotEmpty()) {
                                trkptTime = text
                            } else if (isInsideTrkseg(elementPath) && !isInsideTrkpt(elementPath)) {
                                if (text.isNotEmpty()) segmentTime = text
                            }
                        }

                        "ele" -> {
                            if (isInsideTrkpt(elementPath)) {
                                trkptEle = text.toDoubleOrNull()
                            }
                        }

                        "speed" -> {
                            if (isInsideTrkpt(elementPath)) {
                                trkptSpeed = text.toDoubleOrNull()
                            }
                        }
                    }

                    elementPath.removeAt(elementPath.lastIndex)
                    charBuffer = StringBuilder()
                }
            }
            eventType = parser.next()
        }

        // ── Validate points ──

        // 1. Filter out invalid coordinates (silently)
        val validTrkpts = rawTrkpts.filter { pt ->
            pt.lat in -90.0..90.0 && pt.lon in -180.0..180.0
        }

        // 2. Check minimum points
        if (validTrkpts.size < MIN_POINTS) {
            throw GpxImportError.InsufficientPoints(validTrkpts.size)
        }

        // 3. Check maximum points
        if (validTrkpts.size > MAX_POINTS) {
            throw GpxImportError.TooManyPoints(validTrkpts.size)
        }

        // ── Speed unit detection ──
        // If > 30% of positive speeds > 44.44 m/s (160 km/h), treat all as km/h and divide by 3.6
        val normalizedSpeeds = normalizeSpeedIfNeeded(validTrkpts)

        // ── Build TrackPoints ──
        val points = buildTrackPoints(normalizedSpeeds, fileModificationDate)

        // ── Calculate aggregate fields ──
        val startedAt = parseAnyTime(points.first().timestamp) ?: Date()
        val updatedAt = parseAnyTime(points.last().timestamp) ?: Date()
        // This uses the first and last points after duplicate removal.
        val durationSeconds = if (points.size >= 2) {
            (updatedAt.time - startedAt.time) / 1000.0
        } else {
            0.0
        }
        val totalDistance = calculateHaversineDistance(points)

        // ── Build waypoints ──
        val importedWaypoints = rawWpts.map { wpt ->
            ImportedWaypoint(
                latitude = wpt.lat,
                longitude = wpt.lon,
                name = wpt.name,
                desc = wpt.desc,
            )
        }

        // ── Resolve title & subtitle ──
        val title = resolveTitle(
            metadataName = metadataName,
            trkName = trkName,
            filename = filename,
            startedAt = startedAt,
        )
        val subtitle = resolveSubtitle(metadataDesc = metadataDesc, trkDesc = trkDesc)

        // Both stored times use the same UTC millisecond format as the point timestamps.
        val importedAtStr = exportTimestampFormat.format(startedAt)
        val updatedAtStr = exportTimestampFormat.format(updatedAt)

        return ImportResult(
            title = title,
            subtitle = subtitle,
            points = points,
            waypoints = importedWaypoints,
            totalDistanceMeters = totalDistance,
            startedAt = importedAtStr,
            updatedAt = updatedAtStr,
            durationSeconds = durationSeconds,
        )
    }

    /**
     * 将解析结果构建为 [LocalRideTrack]。
     *
     * 航点持久化为 [LocalTrackAnnotation]：
     * - 每个 waypoint 创建一个 annotation。
     * - 正文格式：`name: desc`（两者均非空），否则用非空的一方。
     *
     * @param result 由 [parse] 返回的解析结果
     * @return 填充完整的 [LocalRideTrack]（含 trackPoints 和 annotations）
     */
    fun buildLocalRideTrack(result: ImportResult): LocalRideTrack {
        // Every annotation below points back to this id.
        val trackId = java.util.UUID.randomUUID().toString()
        // All annotations from one import share a single creation time.
        val importedAtStr = exportTimestampFormat.format(java.util.Date())

        val annotations = result.waypoints.map { wpt ->
            LocalTrackAnnotation(
                id = java.util.UUID.randomUUID().toString(),
                trackId = trackId,
                body = buildAnnotationBody(wpt),
                createdAt = importedAtStr,
                latitude = wpt.latitude,
                longitude = wpt.longitude,
            )
        }

        return LocalRideTrack(
            trackId,
            result.title,
            result.subtitle,
            "",
            result.startedAt,
            result.updatedAt,
            result.durationSeconds,
            result.totalDistanceMeters,
            result.points.size,
            result.points,
            emptyList(),
            false,
            false,
            false,
            false,
            0,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            annotations,
            true,
            null,
            null,
        )
    }

    /**
     * 构建 waypoint annotation 正文。
     * 格式：`name: desc`（两者均非空时），否则为非空的一方，都为空时为空字符串。
     */
    private fun buildAnnotationBody(wpt: ImportedWaypoint): String {
        val name = wpt.name.trim()
        val desc = wpt.desc.trim()
        return when {
            // For example, name "A" and desc "B" give "A: B". Blank parts are dropped after
            // trimming, and if both are blank the body is empty.
            name.isNotEmpty() && desc.isNotEmpty() -> "$name: $desc"
            name.isNotEmpty() -> name
            desc.isNotEmpty() -> desc
            else -> ""
        }
    }

    // ════════════════════════════════════════════
    // 内部解析结构
    // ════════════════════════════════════════════

    /**
     * 原始 trkpt 中间结构。
     */
    private data class RawTrkpt(
        val lat: Double,
        val lon: Double,
        val ele: Double?,
        val time: String?,       // ISO 8601 string, nullable
        val speed: Double?,      // m/s or km/h, depends on speedUnit detection
        val startsNewSegment: Boolean,
    )

    /**
     * 原始 wpt 中间结构。
     */
    private data class RawWpt(
        val lat: Double,
        val lon: Double,
        val name: String,
        val desc: String,
    )

    // ════════════════════════════════════════════
    // 辅助方法
    // ════════════════════════════════════════════

    /**
     * 创建安全配置的 XmlPullParser。
     *
     * 尽力设置以下特性（解析器不支持时忽略）：
     * - external-general-entities = false
     * - external-parameter-entities = false
     * - disallow-doctype-decl = true
     * - load-external-dtd = false
     */
    private fun createSecureParser(): XmlPullParser {
        val factory = XmlPullParserFactory.newInstance()
        /**
         * Namespace awareness makes parser.name the local name, which keeps prefixed GPX tags
         * matching the names below.
         */
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()

        // Attempt to disable external entities (best-effort for Android XML)
        try {
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
        } catch (_: Exception) {
            // Not supported by this parser
        }

        try {
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (_: Exception) {
            // Not supported by this parser
        }

        try {
            // Disallow DOCTYPE declarations — defense in depth (XXE / DDoS)
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (_: Exception) {
            // Not supported by this parser
        }

        try {
            // Disable loading of external DTDs
            parser.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false,
            )
        } catch (_: Exception) {
            // Not supported by this parser
        }

        return parser
    }

    /**
     * 检测速度单位并归一化为 m/s。
     * 如果 > 30% 的正 speed 值 > 44.44 m/s (160 km/h)，
     * 判定为 km/h 并除以 3.6。
     */
    private fun normalizeSpeedIfNeeded(points: List<RawTrkpt>): List<RawTrkpt> {
        // Zero, negative and missing speeds are excluded from both the count and the ratio.
        val validSpeeds = points.mapNotNull { it.speed }
            .filter { !(it <= 0.0) }

        if (validSpeeds.isEmpty()) return points

        // For example, with 100 positive speeds and 31 of them above 44.44, the ratio is 0.31, so
        // every positive speed is divided by 3.6 (180 becomes 50 m/s). With exactly 30 above the
        // limit, nothing changes.
        val highCount = validSpeeds.count { it > MAX_REASONABLE_SPEED_MPS }
        val highRatio = highCount.toDouble() / validSpeeds.size

        if (highRatio <= SPEED_UNIT_KMH_DETECTION_THRESHOLD) {
            // Speeds are already in m/s — no conversion needed
            return points
        }

        // km/h detected — convert all speeds: m/s = km/h / 3.6
        return points.map { pt ->
            if (pt.speed != null && pt.speed > 0.0) {
                pt.copy(speed = pt.speed / 3.6)
            } else {
                pt
            }
        }
    }

    /**
     * 将 RawTrkpt 列表转换为 TrackPoint 列表。
     * - 含无/无效时间戳的点回退到前点时间戳 + 3s。
     * - 首个需回退的点（前面没有已解析的点）：用 fileModificationDate（无则用当前时间）。
     */
    private fun buildTrackPoints(rawPoints: List<RawTrkpt>, fileModificationDate: Long?): List<TrackPoint> {
        // This is evaluated once, so every point before the first parsable time resolves from the
        // same base instant.
        val zeroDate = fileModificationDate?.let { Date(it) } ?: Date()

        var lastResolvedDate: Date? = null

        // Every point gets a timestamp. With times [T, none, none] the result is T, T+3s, T+6s.
        // With no times at all it is zeroDate, zeroDate+3s, and so on. A later point with its own
        // valid time restarts the chain from that time.
        val resolvedPoints = rawPoints.mapIndexed { index, pt ->
            // Resolve timestamp
            val parsedDate = pt.time?.let { parseAnyTime(it) }
            val resolvedDate = if (parsedDate != null) {
                parsedDate
            } else {
                // Fallback: previous point + 3s, or the base date for the first point
                if (lastResolvedDate != null) {
                    Date(lastResolvedDate!!.time + 3000L)
                } else {
                    // First point → file modification date (or current if nil)
                    zeroDate
                }
            }

            // Update fallback chain: only use resolved-from-fallback for
            // subsequent fallbacks when the point actually lacked/failed to parse
            // its own timestamp. If a point HAS a valid timestamp, the fallback
            // chain restarts from that point's time.
            lastResolvedDate = if (pt.time != null && parsedDate != null) {
                parsedDate // Point had a valid timestamp → next fallback from here
            } else {
                resolvedDate // Point fell back → next fallback continues from here
            }

            TrackPoint(
                id = java.util.UUID.randomUUID().toString(),
                timestamp = exportTimestampFormat.format(resolvedDate),
                latitude = pt.lat,
                longitude = pt.lon,
                altitude = pt.ele?.takeIf { it != 0.0 },
                speed = pt.speed?.takeIf { it > 0.0 },
                sequence = index,
                startsNewSegment = pt.startsNewSegment,
            )
        }

        return filterDuplicatePoints(resolvedPoints)
    }

    /**
     * 过滤相邻连续相同经纬度的点（保持 startsNewSegment 语义）。
     * 仅当段落未改变时才去重。
     */
    private fun filterDuplicatePoints(points: List<TrackPoint>): List<TrackPoint> {
        if (points.size <= 1) return points
        val result = mutableListOf(points.first())
        for (i in 1 until points.size) {
            val prev = points[i - 1]
            val curr = points[i]
            // A point that starts a segment is always kept, even at the same position as the
            // previous point, so segment boundaries survive.
            if (curr.startsNewSegment) {
                result.add(curr)
                continue
            }
            // Comparing against the previous input point rather than the last kept one has the
            // same effect: a run of identical positions keeps only its first point.
            if (curr.latitude != prev.latitude || curr.longitude != prev.longitude) {
                result.add(curr)
            }
        }
        return result
    }

    /**
     * 多格式时间戳解析。
     *
     * 支持格式（按优先级）：
     * 1. ISO 8601 UTC 带毫秒: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     * 2. ISO 8601 带毫秒和时区偏移: "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     * 3. ISO 8601 UTC 无毫秒: "yyyy-MM-dd'T'HH:mm:ss'Z'"
     * 4. ISO 8601 带时区偏移无毫秒: "yyyy-MM-dd'T'HH:mm:ssZ"
     * 5. naive "yyyy-MM-dd'T'HH:mm:ss" → UTC
     * 6. naive "yyyy-MM-dd HH:mm:ss" → UTC
     * 7. naive "yyyy-MM-dd HH:mm" → UTC
     * 8. Unix timestamp → seconds / ms
     */
    private fun parseAnyTime(text: String): Date? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null

        // An offset written as +hh:mm is rewritten as +hhmm for the offset patterns
        val normalized = trimmed.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "\$1\$2")

        // Try each ISO 8601 formatter in order
        for (formatter in iso8601Formatters) {
            try {
                return formatter.parse(normalized)
            } catch (_: Exception) {
                continue
            }
        }

        // Try Unix timestamp (seconds / ms)
        val num = trimmed.toDoubleOrNull()
        if (num != null && num > 0) {
            return when {
                // Positive numbers below 1e12 are taken as epoch seconds, so 1_600_000_000 becomes
                // 1_600_000_000_000 ms. Numbers from 1e12 up to 1e15 are taken as milliseconds.
                // Larger numbers and non-positive ones yield null.
                num < 1_000_000_000_000L ->
                    Date((num * 1000).toLong())       // seconds → ms
                num < 1_000_000_000_000_000L ->
                    Date(num.toLong())                  // ms → ms
                else ->
                    null
            }
        }

        return null
    }

    /**
     * 解析标题。
     *
     * 优先级：
     * 1. metadata > name
     * 2. trk > name
     * 3. 文件名（去扩展名）
     * 4. 日期时间兜底："导入 yyyy.M.d HH:mm"
     */
    private fun resolveTitle(
        metadataName: String?,
        trkName: String?,
        filename: String,
        startedAt: Date,
    ): String {
        // 1. metadata name (top-level)
        if (!metadataName.isNullOrBlank()) {
            // Titles get the "导入" prefix followed by at most 100 characters of the trimmed name.
            return "导入${metadataName.trim().take(100)}"
        }
        // 2. trk name
        if (!trkName.isNullOrBlank()) {
            return "导入${trkName.trim().take(100)}"
        }
        // 3. Filename without extension
        val clean = filename.substringAfterLast('/').substringAfterLast('\\')
        val stripped = when {
            clean.endsWith(".gpx", ignoreCase = true) -> clean.dropLast(4)
            clean.endsWith(".xml", ignoreCase = true) -> clean.dropLast(4)
            else -> clean
        }
        if (stripped.isNotBlank()) {
            return "导入${stripped.trim().take(100)}"
        }
        // 4. Fallback date/time
        return fallbackImportTitle(startedAt)
    }

    private fun fallbackImportTitle(date: Date): String {
        // Calendar.getInstance uses the device's default time zone, unlike the UTC used elsewhere
        // in this object.
        val cal = java.util.Calendar.getInstance()
        cal.time = date
        val year = cal.get(java.util.Calendar.YEAR)
        // Calendar.MONTH is zero-based. Month and day are left unpadded, while hour and minute are
        // padded to two digits.
        val month = cal.get(java.util.Calendar.MONTH) + 1
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val minute = cal.get(java.util.Calendar.MINUTE)
        return "导入 $year.$month.$day ${"%02d".format(hour)}:${"%02d".format(minute)}"
    }

    /**
     * 解析副标题。
     *
     * 优先级：metadata desc > trk desc > 空字符串
     */
    private fun resolveSubtitle(metadataDesc: String?, trkDesc: String?): String {
        if (!metadataDesc.isNullOrBlank()) {
            // The subtitle has no prefix. It is trimmed and cut to 100 characters.
            return metadataDesc.trim().take(100)
        }
        if (!trkDesc.isNullOrBlank()) {
            return trkDesc.trim().take(100)
        }
        return ""
    }

    /**
     * Haversine 公式计算总距离（米），跨段落的相邻点不计入。
     */
    private fun calculateHaversineDistance(points: List<TrackPoint>): Double {
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 1 until points.size) {
            // The gap between the end of one segment and the start of the next adds no distance.
            if (points[i].startsNewSegment) continue
            val prev = points[i - 1]
            val curr = points[i]
            total += haversine(prev.latitude, prev.longitude, curr.latitude, curr.longitude)
        }
        return total
    }

    internal fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // This is the mean Earth radius. One degree of latitude comes to about 6,371,000 × π / 180
        // ≈ 111,195 m.
        val r = 6_371_000.0 // meters
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2).let { it * it }
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return r * c
    }

    /**
     * 检查当前解析路径是否在 metadata 标签内（排除 trkpt/wpt 内的）。
     */
    private fun isInsideMetadata(path: List<String>): Boolean {
        // A name or desc inside a waypoint or track point is never treated as top-level metadata.
        return path.contains("metadata") && !isInsideTrkpt(path) && !isInsideWpt(path)
    }

    private fun isInsideTrk(path: List<String>): Boolean {
        // This matches any <trk>, not only the first one imported.
        return path.contains("trk") && !isInsideTrkpt(path) && !isInsideWpt(path)
    }

    private fun isInsideTrkseg(path: List<String>): Boolean {
        return path.contains("trkseg")
    }

    private fun isInsideTrkpt(path: List<String>): Boolean {
        return path.contains("trkpt")
    }

    private fun isInsideWpt(path: List<String>): Boolean {
        return path.contains("wpt")
    }
}

/**
 * GPX 导入失败的原因；[message] 直接展示给用户。
 */
sealed class GpxImportError(message: String) : Exception(message) {
    class CannotReadFile : GpxImportError("无法读取文件")
    class FileTooLarge : GpxImportError("文件超过 5 MB，无法导入")
    class NotGpxFormat : GpxImportError("不是有效的 GPX 文件")
    class InsufficientPoints(val count: Int) : GpxImportError("轨迹点太少（$count 个），至少需要 50 个")
    class TooManyPoints(val count: Int) : GpxImportError("轨迹点过多（$count 个），最多 30000 个")
}

/**
 * [GpxImport.parse] 的结果；startedAt/updatedAt 为 UTC 毫秒 ISO 字符串。
 */
data class ImportResult(
    val title: String,
    val subtitle: String,
    val points: List<TrackPoint>,
    val waypoints: List<ImportedWaypoint>,
    val totalDistanceMeters: Double,
    val startedAt: String,
    val updatedAt: String,
    val durationSeconds: Double,
)

/**
 * GPX 航点（wpt），导入后成为路线标注。
 */
data class ImportedWaypoint(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val desc: String,
)
