/*
 * Draws the footer under a profile's track list: a full-width button while more tracks remain,
 * otherwise a centered note that all routes are shown. The caller owns both flags and the load
 * callback, and this code only reflects them.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun PublicUserProfileLoadMoreFooter(
    profileHasMore: Boolean,
    profileIsLoadingMore: Boolean,
    onLoadMoreProfileTracks: () -> Unit
) {
    // When profileHasMore is false, the loading flag is ignored and only the end note shows.
    if (profileHasMore) {
        // Disabling the button while a load runs means repeated taps can't fire the callback again
        // until profileIsLoadingMore turns false.
        Button(
            onClick = onLoadMoreProfileTracks,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            enabled = !profileIsLoadingMore,
            colors = ButtonDefaults.buttonColors(
                containerColor = appSurface
            )
        ) {
            LoadMoreLabel(profileIsLoadingMore)
        }
    } else {
        Text(
            text = "已展示全部路线",
            color = appTextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        )
    }
}

@Composable
private fun LoadMoreLabel(isLoading: Boolean) {
    // The label switches to a loading text during the request, in step with the disabled button.
    Text(if (isLoading) "加载中…" else "加载更多", color = appTextPrimary)
}
