/*
 * Lays out the controls for linking tracks: a heading with a hint, a search row and a match
 * button. The search field edits searchQuery through setSearchQuery, and the search button passes
 * the current query to onSearchTracks. The match button reads city, title and body and hands them
 * to onSuggestTracks. Searching and matching happen only in the caller's callbacks.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import kotlin.text.take

@Composable
internal fun RouteGuideTrackActions(
    city: MutableState<String?>,
    title: MutableState<String>,
    body: MutableState<String>,
    searchQuery: MutableState<String>,
    onSearchTracks: (String) -> Unit,
    onSuggestTracks: (String, String, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "关联公开 GPS 路线轨迹（可选）",
            color = appTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "可关联一条或多条已发布轨迹，读者可跳转查看。可搜索轨迹、智能匹配，或从自己发布里选择。",
            color = appTextSecondary,
            fontSize = 11.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = searchQueryOf(searchQuery),
                onValueChange = { setSearchQuery(searchQuery, it.take(100)) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("搜索轨迹名称 / 城市") },
            )
            TextButton(
                onClick = { onSearchTracks(searchQueryOf(searchQuery)) },
                enabled = searchQueryOf(searchQuery).isNotBlank(),
            ) { Text("搜索") }
        }
        TextButton(
            onClick = {
                onSuggestTracks(
                    cityOf(city) ?: "",
                    titleOf(title),
                    bodyOf(body),
                )
            },
            enabled = !cityOf(city).isNullOrBlank(),
        ) { Text("智能匹配", fontWeight = FontWeight.SemiBold) }
    }
}
