/*
 * Renders a rounded, clickable card as a lazy-list item that selects SettingsPage.VehicleInfo. The
 * choice goes into the caller's shared selectedSettingsPage state, where any reader of that state
 * can react to the vehicle info page being picked.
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

/**
 * Holds only the shared selection reference and keeps no state of its own.
 */
internal class VehicleInfoSettingsItem(
  private val selectedSettingsPage: MutableState<SettingsPage?>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
          // The click overwrites any earlier selection, null included.
          Card(
            modifier = Modifier.clickable { selectedSettingsPage.value = SettingsPage.VehicleInfo },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
            content = ComposableSingletons.MineScreenKt.lambda_10,
          )
  }
}
