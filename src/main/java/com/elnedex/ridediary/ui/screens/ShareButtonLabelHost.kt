/*
 * Renders the share button's label, swapping in a fixed in-progress text while isPublishing is
 * true and otherwise showing shareButtonText at 14 sp.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShareButtonLabelHost(
    isPublishing: Boolean,
    shareButtonText: String,
) {
                    Text(
                        if (isPublishing) "分享中..." else shareButtonText,
                        fontSize = 14.sp,
                    )
}
