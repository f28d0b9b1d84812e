/*
 * Models the three possible outcomes of a check. Both update variants carry the fetched descriptor
 * and the installed versionCode, and expose its name, message and download link through getters.
 */
package com.elnedex.ridediary.update

sealed class UpdateCheckResult {
    object NoUpdate : UpdateCheckResult()
    data class OptionalUpdate(val info: AppVersionInfo, val currentVersion: Int) : UpdateCheckResult() {
        val latestVersion: String get() = info.latestVersionName
        val message: String get() = info.updateMessage
        val downloadUrl: String get() = info.downloadUrl
    }
    /**
     * Produced instead of OptionalUpdate whenever minVersionCode exceeds the installed code.
     */
    data class ForceUpdate(val info: AppVersionInfo, val currentVersion: Int) : UpdateCheckResult() {
        val latestVersion: String get() = info.latestVersionName
        val message: String get() = info.updateMessage
        val downloadUrl: String get() = info.downloadUrl
    }
}
