/*
 * Lays out the guest-session panel: a title, text saying guest mode only covers local records and
 * viewing shared routes, and two full-width buttons. The first button clears the age confirmation
 * and raises the member-auth flag, both in caller-owned MutableState. The second button calls
 * onRequestGuestMode.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Has no state of its own. Every change it makes goes through the MutableState objects it was
 * given, so their owner recomposes.
 */
internal class GuestModeColumnContent(
  private val ageConfirmed: MutableState<Boolean>,
  private val showsMemberAuth: MutableState<Boolean>,
  private val uiState: RideDiaryUiState,
  private val onRequestGuestMode: () -> Unit,
) {
  /**
   * The ColumnScope receiver lets it be called straight from Card content, but layout comes from
   * the inner Column, not the receiver.
   */
  @Composable
  operator fun ColumnScope.invoke() {
              // 12dp padding and 8dp gaps between the children, with everything aligned to the
              // start.
              Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
              ) {
                // Title at 14sp extra-bold, heavier than the 12sp secondary-colour explanation
                // below it.
                Text("游客会话", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                  "游客模式仅支持本地记录和查看分享路线，注册并登录账号后可免费使用全部功能。",
                  color = appTextSecondary,
                  fontSize = 12.sp,
                )
                // ageConfirmed is reset to false on every press, even when it was already true,
                // before showsMemberAuth is set. Both writes happen in one click handler, so
                // observers see them together on the next recomposition.
                Button(
                  onClick = {
                    ageConfirmed.value = false
                    showsMemberAuth.value = true
                  },
                  modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = appButtonMinHeight),
                  content = ComposableSingletons.MineScreenKt.lambda_7,
                )
                // Only available while no guest session is active
                Button(
                  onClick = onRequestGuestMode,
                  enabled = uiState.currentGuestSessionId == null,
                  modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = appButtonMinHeight),
                  content = GuestModeButtonLabel(uiState),
                )
              }
  }
}
