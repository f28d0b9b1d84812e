/*
 * Shows a surface card that opens login-device management. It has a title, a line saying it lists
 * the devices where the current account is signed in and can sign the other devices out, and a
 * full-width button wired to onOpenMemberDevices. It uses the same 12dp corners, appSurface
 * colour, 14dp padding and 8dp spacing as the other account cards, so they look alike in the list.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun LazyItemScope.MemberDevicesCard(
    uiState: RideDiaryUiState,
    onOpenMemberDevices: () -> Unit
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = com.elnedex.ridediary.ui.theme.appSurface)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "登录设备管理",
                color = com.elnedex.ridediary.ui.theme.appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "查看当前账号在哪些设备登录，并可让其他设备下线。",
                color = com.elnedex.ridediary.ui.theme.appTextSecondary,
                fontSize = 12.sp
            )
            // This is the same exact comparison the deactivation card uses. A session with any
            // role other than "member" still sees the card, but its button is disabled.
            val canOpen = uiState.currentSessionRole == "member"
            // The button only calls the callback. Opening the device list and signing devices out
            // are left to whoever supplies onOpenMemberDevices.
            Button(
                onClick = onOpenMemberDevices,
                enabled = canOpen,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 44.dp)
            ) { Text("管理登录设备") }
        }
    }
}
