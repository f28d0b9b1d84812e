/*
 * Renders a row of two text buttons for one pending external-navigation request, each with
 * caller-supplied content and the app-wide minimum height. Both click handlers write null into the
 * shared pending state. Only the confirm handler then passes the target's coordinates, label and
 * chosen app to openNavigationToPoint and reacts to its Boolean result.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.utils.NavigationTarget
import com.elnedex.ridediary.ui.utils.openNavigationToPoint

/**
 * Buttons of the external navigation prompt: open the chosen navigation app or dismiss the prompt.
 * If the app cannot be opened, the target is remembered as unavailable.
 */
@Composable
internal fun ExternalNavigationConfirmButtons(
    context: Context,
    externalNavigation: PendingExternalNavigation,
    pendingExternalNavigation: MutableState<PendingExternalNavigation?>,
    unavailableNavigationTarget: MutableState<NavigationTarget?>,
    confirmContent: @Composable RowScope.() -> Unit,
    dismissContent: @Composable RowScope.() -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The pending state is cleared before the open attempt, so the request is dropped whether
        // or not the app opens. The captured externalNavigation parameter still supplies the
        // target afterwards.
        TextButton(
            onClick = {
                pendingExternalNavigation.value = null
                val openSuccess =
                    openNavigationToPoint(
                        context,
                        externalNavigation.target.latitude,
                        externalNavigation.target.longitude,
                        externalNavigation.target.label,
                        externalNavigation.app,
                    )
                if (!openSuccess) {
                    // This is set only on a false return; a successful open leaves any earlier
                    // value as it was.
                    unavailableNavigationTarget.value = externalNavigation.target
                }
            },
            modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
            content = confirmContent,
        )
        // Dismiss touches only the pending state, not the unavailable target.
        TextButton(
            onClick = { pendingExternalNavigation.value = null },
            modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
            content = dismissContent,
        )
    }
}
