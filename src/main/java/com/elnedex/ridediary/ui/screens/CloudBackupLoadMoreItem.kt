/*
 * Renders the footer row of the cloud backup list. While uiState.isLoadingMoreCloudTracks is true
 * it shows a small centered spinner; otherwise it shows a full-width button that calls onLoadMore.
 * Because the button is replaced during a load, it cannot be clicked again until the flag clears.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan

@Composable
internal fun LazyItemScope.CloudBackupLoadMoreItem(
    uiState: RideDiaryUiState,
    onLoadMore: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 0.dp, horizontal = 4.dp), contentAlignment = Alignment.TopStart) {
        // The flag is read on every recomposition, so whoever sets it must set it back to false
        // when loading ends, or the button never comes back.
        if (uiState.isLoadingMoreCloudTracks) {
            CircularProgressIndicator(modifier = Modifier.Companion.align(Alignment.Companion.Center).size(24.dp), color = appAccentCyan, strokeWidth = 2.dp)
        } else {
            Button(onClick = onLoadMore, modifier = Modifier.Companion.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("加载更多") }
        }
    }
}
