package com.elnedex.ridediary

import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.CancellationException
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
        try {
            val link = activity.viewModel.getRouteGuideShareLink(guideId)
            // The link goes on its own line after the snippet.
            val text = snippet + "\n点击用小程序查看攻略：" + link
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(intent, "分享攻略"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
        }
    }
}
