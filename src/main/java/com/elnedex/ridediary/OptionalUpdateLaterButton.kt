/*
 * A Later text button that sets the dismissed flag to true; it never sets it back to false, so
 * resetting the prompt is left to the state's owner.
 */
package com.elnedex.ridediary

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OptionalUpdateLaterButton(
    private val optionalUpdateDismissedDelegate: MutableState<Boolean>
) {
  // Button that hides the optional update prompt
  @Composable
  operator fun invoke() {
        // This writes the caller's shared state, so composables reading it recompose and the
        // prompt hides.
        TextButton(
          onClick = { optionalUpdateDismissedDelegate.value = true }
        ) {
          Text("Later")
        }
  }

}
