package com.elnedex.ridediary.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Same 42dp as appInputMinHeight, so buttons and inputs in one row share a height.
 */
val appButtonMinHeight: Dp = 42.dp
val appInputMinHeight: Dp = 42.dp
val appRowSpacing: Dp = 8.dp
val appColumnSpacing: Dp = 8.dp
val appCardPadding: Dp = 14.dp
val appSectionPaddingHorizontal: Dp = 14.dp
val appSectionPaddingVertical: Dp = 10.dp
val appButtonContentPaddingHorizontal: Dp = 12.dp
val appButtonContentPaddingVertical: Dp = 4.dp
val appDialogPadding: Dp = 14.dp
