/*
 * Shows a Download button for an optional update; a click starts a VIEW intent on the update's
 * download URL from the held context, leaving the system to choose the app that opens it.
 */
package com.elnedex.ridediary

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnedex.ridediary.update.UpdateCheckResult

internal class OptionalUpdateDownloadButton(
    private val context: Context,
    private val result: UpdateCheckResult
) {
  // Button that opens the optional update's download link
  @Composable
  operator fun invoke() {
        // The cast runs on every click, so a result that is not an OptionalUpdate makes the click
        // throw. Uri.parse does no validation of the link.
        Button(
          onClick = {
          context.startActivity(
          Intent(
          "android.intent.action.VIEW",
          Uri.parse((result as UpdateCheckResult.OptionalUpdate).info.downloadUrl)
          )
          )
          }
        ) {
          // The label is a fixed English string, unlike the dialog texts in LocalizedMessages.
          Text("Download")
        }
  }

}
