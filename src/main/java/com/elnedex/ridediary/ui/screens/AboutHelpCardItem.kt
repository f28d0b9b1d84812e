/*
 * Draws a rounded, surface-coloured card in a lazy list that shows the shared aboutHelpContent
 * body and, when tapped, points the settings page state at the about/help page.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnedex.ridediary.ui.theme.appSurface

@Composable
fun LazyItemScope.AboutHelpCardItem(selectedSettingsPage: MutableState<SettingsPage?>) {
	// The card holds no state of its own; the click only writes selectedSettingsPage, so any page
	// switch comes from code that reads that state.
	Card(
		modifier = Modifier.clickable { selectedSettingsPage.value = SettingsPage.AboutHelp },
		shape = RoundedCornerShape(12.dp),
		colors = CardDefaults.cardColors(containerColor = appSurface),
		content = aboutHelpContent
	)
}
