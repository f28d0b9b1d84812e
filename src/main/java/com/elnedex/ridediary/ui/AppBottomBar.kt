/*
 * Renders one navigation item per AppTab entry in declaration order, labelled by its title with no
 * icon, and reports each tap as the tab's name string. The selected item is the one equal to
 * selectedTab.
 */
package com.elnedex.ridediary.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * The tab bar over [AppTab.entries], each shown by its title. [onSelect] gets the tab's name. In
 * landscape no bar is shown, so the pages use the full height.
 */
@Composable
fun AppBottomBar(isLandscape: Boolean, selectedTab: AppTab, onSelect: (String) -> Unit) {
    // Returning before anything is composed leaves no space for the bar.
    if (isLandscape) return
    NavigationBar(containerColor = appSurface) {
        // Every entry gets an item, so a new AppTab value appears without changes here.
        AppTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selectedTab,
                onClick = { onSelect(tab.name) },
                icon = {},
                label = { Text(tab.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedTextColor = appTextPrimary,
                    unselectedTextColor = appTextSecondary,
                ),
            )
        }
    }
}
