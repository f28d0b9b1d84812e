/*
 * Holds a NavigationTarget together with a NavigationApp as one immutable value with data-class
 * equality.
 */
package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.ui.utils.NavigationApp
import com.elnedex.ridediary.ui.utils.NavigationTarget

internal data class PendingExternalNavigation(
    val target: NavigationTarget,
    val app: NavigationApp
)
