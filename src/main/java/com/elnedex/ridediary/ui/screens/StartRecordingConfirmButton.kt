/*
 * Renders one Material3 button whose look comes from caller-supplied colours and content, with the
 * app-wide minimum height. Its click writes false into the shared dialog flag and reports true to
 * two caller-owned setters.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elnedex.ridediary.ui.theme.appButtonMinHeight

/**
 * Confirm button of the start-recording dialog: closes the dialog and starts following and tracking.
 */
@Composable
internal fun StartRecordingConfirmButton(
    showStartRecordingConfirm: MutableState<Boolean>,
    onSetHasStartedFollow: (Boolean) -> Unit,
    onSetIsTracking: (Boolean) -> Unit,
    petrolBlueButtonColors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) {
    // The flag is cleared first, then follow is set before tracking, so callers receive the two
    // callbacks in that fixed order.
    Button(
        onClick = {
            showStartRecordingConfirm.value = false
            onSetHasStartedFollow(true)
            onSetIsTracking(true)
        },
        modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
        colors = petrolBlueButtonColors,
        content = content,
    )
}
