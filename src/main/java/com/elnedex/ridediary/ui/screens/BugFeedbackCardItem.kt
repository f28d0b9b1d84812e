/*
 * Draws a rounded, surface-coloured card in a lazy list that shows the shared bugFeedbackContent
 * body and, when tapped, points the settings page state at the bug feedback page.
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
fun LazyItemScope.BugFeedbackCardItem(selectedSettingsPage: MutableState<SettingsPage?>) {
	Card(
		modifier = Modifier.clickable {
			// Only this assignment happens on click; repeated taps write the same value again, and
			// the card never clears the state back to null.
			selectedSettingsPage.value = SettingsPage.BugFeedback
		},
		shape = RoundedCornerShape(12.dp),
		colors = CardDefaults.cardColors(containerColor = appSurface),
		content = bugFeedbackContent,
	)
}
