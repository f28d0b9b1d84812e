/*
 * Wraps the server's point-of-interest endpoints (photo upload, verification, helpful and
 * unhelpful votes, new reports, corrections, map-bounds queries and detail lookup) plus an Amap
 * reverse-geocoding call. Each method that calls core.request first gets a guest session from core
 * and passes its access token along. Photo upload reads the picked image through the content
 * resolver, decodes and rotates it, stamps a label in its corners, scales it and compresses it to
 * JPEG before sending it as base64. The ReportPhoto values it returns are later passed to
 * verifyPoi, reportPoi or submitCorrection, which send their fields back in a photos array.
 */
package com.elnedex.ridediary.net.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.elnedex.ridediary.model.POIBoundsResponse
import com.elnedex.ridediary.model.PoiDetail
import com.elnedex.ridediary.model.ReportPhoto
import com.elnedex.ridediary.net.ApiClientCore
import com.elnedex.ridediary.net.encodeQueryComponent
import com.elnedex.ridediary.net.optNullableString
import com.elnedex.ridediary.net.orEmpty
import com.elnedex.ridediary.net.toMapPOI
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PoiApiClient(
    private val core: ApiClientCore,
) {
    /**
     * Returns the server's record of the stored image; a blank or missing originalName in the
     * response becomes null, while a missing key, bucket, contentType or sizeBytes makes
     * getString/getInt throw.
     */
    suspend fun uploadPoiPhoto(uri: Uri): ReportPhoto {
        val session = core.ensureGuestSession()
        val attachment = readScreenshotAttachment(uri)
        // The locally measured size is not sent; the ReportPhoto takes sizeBytes from the server
        // response instead.
        val body = JSONObject().put("base64", attachment.base64)
        attachment.contentType?.let { body.put("contentType", it) }
        attachment.originalName?.let { body.put("originalName", it) }

        val response = core.request("/pois/upload-photo", method = "POST", body = body, accessToken = session.accessToken)
        return ReportPhoto(
            key = response.getString("key"),
            bucket = response.getString("bucket"),
            contentType = response.getString("contentType"),
            originalName = response.optString("originalName", "").takeIf { it.isNotBlank() },
            sizeBytes = response.getInt("sizeBytes"),
        )
    }

    /**
     * violationDate and note are left out of the body when null, but photos is always sent, as an
     * empty array when the list is empty.
     */
    suspend fun verifyPoi(poiId: String, violationDate: String?, photos: List<ReportPhoto>, note: String? = null) {
        val session = core.ensureGuestSession()
        val body = JSONObject()
        if (violationDate != null) {
            body.put("violationDate", violationDate)
        }
        if (note != null) {
            body.put("note", note)
        }
        val photosArr = JSONArray()
        photos.forEach { photo ->
            photosArr.put(
                JSONObject()
                    .put("key", photo.key)
                    .put("bucket", photo.bucket)
                    .put("contentType", photo.contentType)
                    .put("originalName", photo.originalName ?: JSONObject.NULL)
                    .put("sizeBytes", photo.sizeBytes),
            )
        }
        body.put("photos", photosArr)
        core.request("/pois/$poiId/verify", method = "POST", body = body, accessToken = session.accessToken)
    }

    /**
     * Returns the helpful count that the server reports after the vote is recorded.
     */
    suspend fun voteHelpful(poiId: String): Int {
        val session = core.ensureGuestSession()
        val response = core.request("/pois/$poiId/helpful", method = "POST", body = JSONObject(), accessToken = session.accessToken)
        return response.getInt("helpfulCount")
    }

    suspend fun voteUnhelpful(poiId: String): Int {
        val session = core.ensureGuestSession()
        val response = core.request("/pois/$poiId/unhelpful", method = "POST", body = JSONObject(), accessToken = session.accessToken)
        return response.getInt("unhelpfulCount")
    }

    /**
     * city, title and description are left out when null, and typeSpecific is sent only when it
     * has at least one key; the photos array is always present.
     */
    suspend fun reportPoi(
        poiType: String,
        latitude: Double,
        longitude: Double,
        city: String?,
        title: String?,
        description: String?,
        typeSpecific: JSONObject,
        photos: List<ReportPhoto>,
    ) {
        val session = core.ensureGuestSession()
        val body = JSONObject()
            .put("poiType", poiType)
            .put("latitude", latitude)
            .put("longitude", longitude)
        if (city != null) {
            body.put("city", city)
        }
        if (title != null) {
            body.put("title", title)
        }
        if (description != null) {
            body.put("description", description)
        }
        if (typeSpecific.length() > 0) {
            body.put("typeSpecific", typeSpecific)
        }
        val photosArr = JSONArray()
        photos.forEach { photo ->
            photosArr.put(
                JSONObject()
                    .put("key", photo.key)
                    .put("bucket", photo.bucket)
                    .put("contentType", photo.contentType)
                    .put("originalName", photo.originalName ?: JSONObject.NULL)
                    .put("sizeBytes", photo.sizeBytes),
            )
        }
        body.put("photos", photosArr)
        core.request("/pois/report", method = "POST", body = body, accessToken = session.accessToken)
    }

    suspend fun submitCorrection(
        poiId: String,
        errorTypes: List<String>,
        description: String?,
        photos: List<ReportPhoto> = emptyList(),
        correctedFields: JSONObject? = null,
    ) {
        val session = core.ensureGuestSession()
        val body = JSONObject()
        val errorTypesArr = JSONArray()
        // errorTypes is always sent, even as an empty array, whereas photos is sent only when the
        // list is non-empty, unlike in verifyPoi and reportPoi.
        for (t in errorTypes) { errorTypesArr.put(t) }
        body.put("errorTypes", errorTypesArr)
        if (description != null) {
            body.put("description", description)
        }
        if (photos.isNotEmpty()) {
            val photosArr = JSONArray()
            photos.forEach { photo ->
                photosArr.put(
                    JSONObject()
                        .put("key", photo.key)
                        .put("bucket", photo.bucket)
                        .put("contentType", photo.contentType)
                        .put("originalName", photo.originalName ?: JSONObject.NULL)
                        .put("sizeBytes", photo.sizeBytes),
                )
            }
            body.put("photos", photosArr)
        }
        // correctedFields is left out both when it is null and when it has no keys.
        if (correctedFields != null && correctedFields.length() > 0) {
            body.put("correctedFields", correctedFields)
        }
        core.request("/pois/$poiId/correct", method = "POST", body = body, accessToken = session.accessToken)
    }

    suspend fun fetchPOIs(
        swLat: Double,
        swLng: Double,
        neLat: Double,
        neLng: Double,
        types: Set<String>? = null,
    ): POIBoundsResponse {
        val session = core.ensureGuestSession()
        // Coordinates use Kotlin's Double formatting, so 31.2 becomes "31.2". A types set such as
        // {"fuel","repair"} adds "&types=fuel,repair", while a null or empty set adds no filter.
        val baseQuery = "swLat=$swLat&swLng=$swLng&neLat=$neLat&neLng=$neLng"
        val query = if (types != null && types.isNotEmpty()) {
            "$baseQuery&types=${types.joinToString(",")}"
        } else {
            baseQuery
        }
        val response = core.request("/pois/bounds?$query", accessToken = session.accessToken)
        // A missing pois array is treated as empty and a missing count as 0, so a sparse response
        // still yields a valid result.
        val poisArr = response.optJSONArray("pois").orEmpty()
        val pois = (0 until poisArr.length()).map { idx -> poisArr.getJSONObject(idx).toMapPOI() }
        val count = response.optInt("count", 0)
        return POIBoundsResponse(pois = pois, count = count)
    }

    suspend fun fetchPoiDetail(poiId: String): PoiDetail {
        val session = core.ensureGuestSession()
        // The id is encoded before it is placed in the path.
        val response = core.request("/pois/${encodeQueryComponent(poiId)}", accessToken = session.accessToken)
        return PoiDetail(
            openingHours = response.optNullableString("openingHours"),
            contact = response.optNullableString("contact"),
            geminiSummary = response.optNullableString("geminiSummary"),
        )
    }

    suspend fun fetchAmapAddress(latitude: Double, longitude: Double): String? {
        // Returns null without any network call when no non-blank key is stored in the
        // "ride_diary_android" preferences.
        val key = core.appContext.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)
            .getString("amapWebKey", null)?.takeIf { it.isNotBlank() } ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                // The location parameter is written longitude first, then latitude. Any network or
                // parse failure becomes null through runCatching.
                val url = URL("https://restapi.amap.com/v3/geocode/regeo?key=${encodeQueryComponent(key)}&location=$longitude,$latitude")
                JSONObject(url.readText()).optJSONObject("regeocode")?.optNullableString("formatted_address")
            }.getOrNull()
        }
    }

    /**
     * Runs in order: decode (subsampled and rotated), watermark, exact resize, then compress. Each
     * intermediate bitmap is recycled only when the next step returned a different object, because
     * the helpers may hand back their input unchanged.
     */
    private fun readScreenshotAttachment(uri: Uri): ScreenshotAttachment {
        val contentResolver = core.appContext.contentResolver
        val displayName = queryDisplayName(uri)
        val input = contentResolver.openInputStream(uri)
            ?: error("图片读取失败")
        val originalBytes = input.use { it.readBytes() }
        if (originalBytes.isEmpty()) {
            error("图片文件为空")
        }
        // Decoding only subsamples by powers of two, so the image can still be larger than 1920
        // px; resizeToMaxDimension then enforces the exact limit.
        val bitmap = decodeBitmap(originalBytes, maxDimension = 1920)
        val watermarked = addWatermark(bitmap)
        if (bitmap !== watermarked) bitmap.recycle()
        val resized = resizeToMaxDimension(watermarked, maxDimension = 1920)
        if (watermarked !== resized) watermarked.recycle()
        // The limit is 3 * 1024 * 1024 = 3,145,728 bytes, and compression throws if the image
        // can't be brought under it.
        val result = compressBitmapToMaxSize(resized, 3 * 1024 * 1024)
        resized.recycle()
        val base64 = Base64.encodeToString(result, Base64.NO_WRAP)
        // Replaces only the last extension, so "IMG_1.png" becomes "IMG_1.jpg"; a name without a
        // dot is kept unchanged.
        val outputName = displayName?.replace(Regex("\\.[^.]+$"), ".jpg") ?: "image.jpg"
        return ScreenshotAttachment(
            base64 = base64,
            contentType = "image/jpeg",
            originalName = outputName,
            sizeBytes = result.size,
        )
    }

    /**
     * The first decode reads only the dimensions. The sample size then doubles while half the
     * scaled side is still at least maxDimension. Example: 8000x6000 with a limit of 1920 tries 1
     * (4000 ≥ 1920), then 2 (2000 ≥ 1920), and stops at 4 (1000 and 750), which decodes to
     * 2000x1500.
     */
    private fun decodeBitmap(rawBytes: ByteArray, maxDimension: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, options)
        val orientation = readExifRotation(rawBytes)
        val swap = orientation == 90 || orientation == 270
        val rawWidth = if (swap) options.outHeight else options.outWidth
        val rawHeight = if (swap) options.outWidth else options.outHeight
        var sampleSize = 1
        while (rawWidth / sampleSize / 2 >= maxDimension || rawHeight / sampleSize / 2 >= maxDimension) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, options)
            ?: error("图片解码失败")
        // createBitmap may return the same instance, so the source is recycled only when a new
        // rotated bitmap was made.
        if (orientation != 0) {
            val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotated !== bitmap) bitmap.recycle()
            return rotated
        }
        return bitmap
    }

    /**
     * Maps the EXIF orientation to clockwise degrees; mirrored or transposed orientations, a
     * missing tag and any read error all give 0.
     */
    private fun readExifRotation(rawBytes: ByteArray): Int {
        return try {
            val exif = ExifInterface(ByteArrayInputStream(rawBytes))
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    private fun addWatermark(bitmap: Bitmap): Bitmap {
        // Always copies into a mutable ARGB_8888 bitmap so the canvas can draw on it, which leaves
        // the caller's bitmap untouched.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        // The text is 3.5% of the shorter side; for 1080x1920 that is 37.8 px, with a margin of
        // 56.7 px.
        val textSize = minOf(bitmap.width, bitmap.height) * 0.035f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
            color = Color.argb(128, 255, 255, 255)
            setShadowLayer(textSize * 0.25f, 0f, 0f, Color.argb(128, 0, 0, 0))
        }
        val text = "摩托路线宝"
        val margin = textSize * 1.5f
        val textWidth = paint.measureText(text)
        // Draws the same label in all four corners, with top baselines at textSize + margin and
        // bottom baselines at height − margin, in half-transparent white over a black shadow.
        canvas.drawText(text, margin, textSize + margin, paint)
        canvas.drawText(text, bitmap.width - textWidth - margin, textSize + margin, paint)
        canvas.drawText(text, margin, bitmap.height - margin, paint)
        canvas.drawText(text, bitmap.width - textWidth - margin, bitmap.height - margin, paint)
        return result
    }

    /**
     * Scales the longer side down to maxDimension and keeps the aspect ratio, so 2000x1500 gives a
     * ratio of 0.96 and becomes 1920x1440. A bitmap already within the limit is returned as the
     * same instance.
     */
    private fun resizeToMaxDimension(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val maxSide = maxOf(bitmap.width, bitmap.height)
        if (maxSide <= maxDimension) return bitmap
        val ratio = maxDimension.toFloat() / maxSide.toFloat()
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
    }

    /**
     * Tries JPEG quality 85, 75, 65, 55, 45 and 35 in turn, stopping at the first result within
     * maxBytes. After 35 the quality drops to 25, which fails the ≥ 30 check, so at most six
     * encodes run.
     */
    private fun compressBitmapToMaxSize(bitmap: Bitmap, maxBytes: Int): ByteArray {
        var quality = 85
        var result: ByteArray
        do {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            result = stream.toByteArray()
            quality -= 10
        } while (result.size > maxBytes && quality >= 30)
        if (result.size > maxBytes) {
            error("图片过大，压缩后仍超过3MB，请选择更小的图片")
        }
        return result
    }

    /**
     * Never returns null. If the query fails or yields no row, it falls back to a timestamped .png
     * name. A blank display name falls back to the URI's last path segment, and then to the
     * timestamped name if that segment is null.
     */
    private fun queryDisplayName(uri: Uri): String {
        return runCatching {
            core.appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        return@use cursor.getString(columnIndex)
                    }
                    null
                }
        }
            .getOrNull()
            ?.ifBlank { uri.lastPathSegment }
            ?: "screenshot_${System.currentTimeMillis()}.png"
    }

    /**
     * Carries the encoded upload; uploadPoiPhoto sends base64, contentType and originalName, but
     * sizeBytes stays local.
     */
    private data class ScreenshotAttachment(
        val base64: String,
        val contentType: String?,
        val originalName: String?,
        val sizeBytes: Int,
    )
}
