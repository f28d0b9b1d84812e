/*
 * Fetches a JSON version descriptor over HTTP and compares its version codes with the installed
 * app's versionCode to classify the update. UpdateChecker.attach must run first: it stores the
 * application context used to read the installed version and binds the preferences holding the
 * overridable check address. Without attach, the setter does nothing and every check returns
 * NoUpdate. Network errors, non-2xx status codes and parse errors all give NoUpdate rather than
 * throwing.
 */
package com.elnedex.ridediary.update

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val VERSION_CHECK_URL = "https://www.app-updates.example/version.json"

private const val KEY_VERSION_CHECK_URL = "versionCheckUrl"

/**
 * Top-level so the top-level checkForUpdate can read it; only attach assigns it.
 */
@Volatile
private var appContext: Context? = null

/**
 * The start calls the check through this object. The version-check address is a setting kept in
 * the app's prefs ("ride_diary_android", beside apiBaseUrl) once [attach] has bound them; until
 * then, or when it is blank, [VERSION_CHECK_URL] is used.
 */
object UpdateChecker {
    @Volatile
    private var prefs: SharedPreferences? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE)
    }

    var versionCheckUrl: String
        get() = prefs?.getString(KEY_VERSION_CHECK_URL, null)?.takeIf { it.isNotBlank() } ?: VERSION_CHECK_URL
        set(value) {
            // A blank value stores the default address, so the getter never yields blank; before
            // attach the write is dropped.
            prefs?.edit()?.putString(KEY_VERSION_CHECK_URL, value.trim().ifBlank { VERSION_CHECK_URL })?.apply()
        }

    /**
     * Fully qualified because an unqualified call here would resolve to this member and recurse
     * forever.
     */
    suspend fun checkForUpdate(): UpdateCheckResult = com.elnedex.ridediary.update.checkForUpdate()
}

/**
 * 访问 [UpdateChecker.versionCheckUrl]（默认 [VERSION_CHECK_URL]）获取版本信息，并根据当前版本号判断是否需要更新。
 */
suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
    val bodyText = try {
        // The millisecond timestamp makes each request address distinct.
        val url = URL("${UpdateChecker.versionCheckUrl}?t=${System.currentTimeMillis()}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
        }

        val code = connection.responseCode
        // Any status outside 2xx, such as 404, ends the check without reading the body.
        if (code !in 200..299) return@withContext UpdateCheckResult.NoUpdate

        connection.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        return@withContext UpdateCheckResult.NoUpdate
    }

    try {
        // A blank body parses as an empty object, so both codes default to 0 and no installed code
        // of 0 or more triggers an update.
        val json = JSONObject(bodyText.ifBlank { "{}" })
        val info = AppVersionInfo(
            latestVersionCode = json.optInt("latestVersionCode", 0),
            latestVersionName = json.optString("latestVersionName", ""),
            minVersionCode = json.optInt("minVersionCode", 0),
            downloadUrl = json.optString("downloadUrl", ""),
            updateMessage = json.optString("updateMessage", "")
        )

        // Even after a successful fetch, no attached context means NoUpdate.
        val ctx = appContext ?: return@withContext UpdateCheckResult.NoUpdate
        @Suppress("DEPRECATION")
        val current = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        // Force is tested first: with installed 5, min 6 and latest 8 the result is ForceUpdate;
        // with min 3 it is OptionalUpdate; with latest 5 it is NoUpdate.
        when {
            info.minVersionCode > current -> UpdateCheckResult.ForceUpdate(info, current)
            info.latestVersionCode > current -> UpdateCheckResult.OptionalUpdate(info, current)
            else -> UpdateCheckResult.NoUpdate
        }
    } catch (e: Exception) {
        UpdateCheckResult.NoUpdate
    }
}
