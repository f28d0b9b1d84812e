/*
 * Wraps the guest-session controls in a rounded card that cannot be clicked, for use in a lazy
 * list. It passes both flags, the UI state and the guest-mode callback unchanged to
 * GuestModeColumnContent, which does the drawing and the state writes.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface

internal class GuestModeCardItem(
  private val ageConfirmed: MutableState<Boolean>,
  private val showsMemberAuth: MutableState<Boolean>,
  private val uiState: RideDiaryUiState,
  private val onRequestGuestMode: () -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
          // Card runs its content in ColumnScope, which is the receiver that
          // GuestModeColumnContent.invoke needs. A fresh instance on each recomposition loses
          // nothing, because it only holds the passed references.
          Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
            content = { with(GuestModeColumnContent(ageConfirmed, showsMemberAuth, uiState, onRequestGuestMode)) { invoke() } },
          )
  }
}
