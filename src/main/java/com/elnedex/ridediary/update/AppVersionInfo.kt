/*
 * Holds the parsed descriptor; absent JSON fields arrive as 0 or empty strings.
 */
package com.elnedex.ridediary.update

data class AppVersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minVersionCode: Int,
    val downloadUrl: String,
    val updateMessage: String
)
