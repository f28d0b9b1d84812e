/*
 * Emits one TagPill per tag of the track inside a flow row, so the pills can wrap.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.ui.components.TagPill

@Composable
/**
 * 将路线的每个标签显示为一个标签胶囊。
 */
@OptIn(ExperimentalLayoutApi::class)
fun FlowRowScope.DetailScreenTags(detail: PublicTrackDetail) {
    // Tags appear in list order, and an empty tag list emits nothing.
    detail.track.tags.forEach { tag ->
        TagPill(tag)
    }
}
