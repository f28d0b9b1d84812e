/*
 * Picks the download button's text from four flags, checked in a fixed priority order.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
/**
 * 下载按钮文案，按下载状态、会员状态和路线归属选择。
 */
fun RowScope.DetailDownloadLabel(isDownloading: Boolean, isMemberSession: Boolean, isOwnTrack: Boolean, canDownload: Boolean) {
    // 读下载状态，决定按钮展示文案。
    Text(
        when {
            // The first true branch wins, so isDownloading true with isMemberSession false still
            // shows the in-progress text.
            isDownloading -> "下载中..."
            !isMemberSession -> "登录会员后可下载"
            isOwnTrack -> "自己的路线不能下载"
            // If canDownload is false after the earlier checks, the text falls through to
            // already-downloaded.
            canDownload -> "下载到本机"
            else -> "您已下载无需重复下载"
        },
        fontSize = 14.sp
    )
}
