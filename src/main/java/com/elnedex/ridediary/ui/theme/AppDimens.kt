package com.elnedex.ridediary.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Same 42dp as AppInputMinHeight, so buttons and inputs in one row share a height.
 */
val AppButtonMinHeight: Dp = 42.dp
val AppInputMinHeight: Dp = 42.dp
val AppRowSpacing: Dp = 8.dp
val AppColumnSpacing: Dp = 8.dp
val AppCardPadding: Dp = 14.dp
val AppSectionPaddingHorizontal: Dp = 14.dp
val AppSectionPaddingVertical: Dp = 10.dp
val AppButtonContentPaddingHorizontal: Dp = 12.dp
val AppButtonContentPaddingVertical: Dp = 4.dp
val AppDialogPadding: Dp = 14.dp
