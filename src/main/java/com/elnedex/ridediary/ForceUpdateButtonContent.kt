/*
 * Shows a button whose click opens the forced update's download URL through an ACTION_VIEW intent.
 */
package com.elnedex.ridediary

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elnedex.ridediary.update.UpdateCheckResult

// Button that opens the download page of a forced update in the browser.
@Composable
private fun ForceUpdateButtonContent(
    context: Context,
    result: UpdateCheckResult,
    content: @Composable RowScope.() -> Unit
) {
    // Keyed on context and result, so the click lambda is rebuilt only when one of them changes.
    val onClick = remember(context, result) {
        {
            // Any result other than ForceUpdate makes the click throw ClassCastException.
            val forceUpdate = result as UpdateCheckResult.ForceUpdate
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(forceUpdate.info.downloadUrl)))
        }
    }
    Button(
        onClick = onClick,
        content = content
    )
}
