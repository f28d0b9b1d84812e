package com.elnedex.ridediary.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.elnedex.ridediary.model.GuestSession
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClientCore(context: Context) {
    companion object {
        const val TAG = "RideDiaryApi"
        private const val KEY_BASE_URL = "apiBaseUrl"
        private const val KEY_SESSION = "guestSession"
        private const val KEY_PENDING_GUEST_DATA_MIGRATION_SESSION = "pendingGuestDataMigrationSession"
        private const val KEY_PENDING_GUEST_DATA_MIGRATION_DISMISSED = "pendingGuestDataMigrationDismissed"
        private const val KEY_DEVICE_ID = "deviceId"
        /**
         * Used only when the stored address is missing; a blank value set through baseUrl also
         * falls back here.
         */
        private const val DEFAULT_BASE_URL = "https://api.backend.example"
        private const val DEFAULT_APP_VERSION = "0.1.0"
        /**
         * Keys in this set go to the encrypted store. Every other key goes to the plain
         * preferences file.
         */
        private val SENSITIVE_KEYS = setOf(KEY_SESSION, KEY_PENDING_GUEST_DATA_MIGRATION_SESSION)
    }

    internal val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)

    internal val appVersion: String by lazy {
        try {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            packageInfo.versionName?.takeIf { it.isNotBlank() } ?: DEFAULT_APP_VERSION
        } catch (e: Exception) {
            DEFAULT_APP_VERSION
        }
    }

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

    private fun prefsForKey(key: String): SharedPreferences {
        return if (key in SENSITIVE_KEYS) securePrefs else preferences
    }

    var baseUrl: String
        get() = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) {
            preferences.edit().putString(KEY_BASE_URL, value.trim().trimEnd('/').ifBlank { DEFAULT_BASE_URL }).apply()
        }

    private fun loadStoredSession(key: String): GuestSession? {
        val raw = prefsForKey(key).getString(key, null) ?: return null
        // A stored value that cannot be parsed is treated as no session, so it never throws.
        return runCatching { JSONObject(raw).toGuestSession() }.getOrNull()
    }

    fun loadValidGuestSession(): GuestSession? {
        val session = loadStoredSession(KEY_SESSION) ?: return null
        // An unparsable expiry makes the session invalid, as does any blank identity field.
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

    fun hasExpiredStoredMemberSession(): Boolean {
        val session = loadStoredSession(KEY_SESSION) ?: return false
        // An unparsable expiry returns false here, so ensureGuestSession creates a new guest
        // session instead of asking for a member login. An expiry equal to the current instant
        // counts as expired.
        val expiresAt = runCatching { Instant.parse(session.expiresAt) }.getOrNull() ?: return false
        return session.role == "member" && !expiresAt.isAfter(Instant.now())
    }

    fun loadValidPendingGuestDataMigrationSession(): GuestSession? {
        val session = loadStoredSession(KEY_PENDING_GUEST_DATA_MIGRATION_SESSION) ?: return null
        val expiresAt = runCatching { Instant.parse(session.expiresAt) }.getOrNull()
        // Only the expiry is checked here; blank identity fields do not reject this session.
        return session.takeIf { expiresAt != null && expiresAt.isAfter(Instant.now()) }
    }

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

    internal fun deviceId(): String {
        val existing = preferences.getString(KEY_DEVICE_ID, null)
        // The id is generated once and then reused, so the backend sees the same device across
        // guest sessions.
        if (existing != null) return existing
        return "android-${java.util.UUID.randomUUID()}".also { id ->
            preferences.edit().putString(KEY_DEVICE_ID, id).apply()
        }
    }

    internal suspend fun createGuestSession(): GuestSession {
        val body = JSONObject()
            .put("deviceId", deviceId())
            .put("clientPlatform", "android")
            .put("appVersion", appVersion)
            .put("deviceName", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        val response = request("/auth/guest", method = "POST", body = body)
        // The response is converted before it is stored, so a conversion failure leaves the
        // previous stored session untouched.
        val session = response.toGuestSession()
        securePrefs.edit().putString(KEY_SESSION, response.toString()).apply()
        return session
    }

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

    internal suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl$path"
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connect and read timeouts are in milliseconds, 10 s and 15 s. Expiry surfaces as
                // SocketTimeoutException.
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("content-type", "application/json")
                token?.let { setRequestProperty("authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    // Setting doOutput switches the connection to sending a body; the body is
                    // written as UTF-8 JSON.
                    outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // errorStream can be null for error responses, and orEmpty turns that into an empty
            // body.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                val parsedMessage = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                // Checks run in order: the rank endpoint's 404 first, then unknown-route text,
                // then the server's message, then the bare HTTP code.
                val normalizedMessage = when {
                    path == "/tracks/credits/rank" && connection.responseCode == 404 ->
                        "贡献排名接口不可用，请检查后端版本或地址"
                    parsedMessage.startsWith("Cannot GET ") -> "当前后端不支持该接口，请检查后端版本或地址"
                    parsedMessage.isNotBlank() -> parsedMessage
                    else -> "服务器错误（HTTP ${connection.responseCode}）"
                }
                throw ApiException(connection.responseCode, normalizedMessage)
            }
            // An empty success body becomes an empty object. A non-JSON body throws and is
            // reported as an unknown network error.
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
