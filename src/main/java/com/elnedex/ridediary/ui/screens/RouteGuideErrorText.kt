/*
 * Shows the route guide error message as small warning-colored text. The !! means it may only be
 * placed when the message is non-null, otherwise it throws.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentWarning

@Composable
internal fun LazyItemScope.RouteGuideErrorText(
    uiState: RideDiaryUiState,
) {
    Text(
        text = uiState.routeGuideErrorMessage!!,
        color = appAccentWarning,
        fontSize = 12.sp,
    )
}
