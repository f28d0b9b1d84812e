package com.elnedex.ridediary

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ShareGuideCoroutine(
    private val activity: MainActivity,
    private val guideId: String,
    private val snippet: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a coroutine body because fetching the link suspends; the chooser opens only after
     * the link returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure while fetching the link or opening the chooser is shown as a short message.
        shareText(context, "分享攻略") {
            val link = activity.viewModel.getRouteGuideShareLink(guideId)
            // The link goes on its own line after the snippet.
            snippet + "\n点击用小程序查看攻略：" + link
        }
    }
}
