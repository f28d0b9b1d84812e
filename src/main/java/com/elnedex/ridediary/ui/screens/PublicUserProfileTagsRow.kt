/*
 * Fills a FlowRow with one cyan chip per entry of frequentTags, in list order. An empty list draws
 * nothing.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appSurfaceElevated

/**
 * FlowRowScope is part of the experimental layout API, so this opt-in is required to accept it as
 * a parameter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("unused")
internal class PublicUserProfileTagsRow(
    private val frequentTags: List<String>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (tag in frequentTags) {
            // The background is applied before the padding, so the pill fill covers the 8 by 4 dp
            // inset around the text. The 999 dp corners clamp to fully round ends.
            Text(tag, modifier = Modifier.background(appSurfaceElevated, RoundedCornerShape(999.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = appAccentCyan, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }

}
