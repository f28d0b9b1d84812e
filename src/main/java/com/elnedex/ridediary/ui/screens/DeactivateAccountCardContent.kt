/*
 * Draws the account-deactivation section. It shows a title and a warning that deactivating signs
 * out every device at once, clears the current account's data and lets the phone number register
 * again. Below them, a full-width button passes taps to onOpenDeactivateAccount. It is a
 * ColumnScope extension, so a caller places it inside a column.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun ColumnScope.DeactivateAccountCardContent(
    uiState: RideDiaryUiState,
    onOpenDeactivateAccount: () -> Unit
) {
    // The inner Column gives 14dp padding and 8dp gaps between the title, warning and button.
    Column(
        modifier = Modifier.padding(14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "注销账号",
            color = com.elnedex.ridediary.ui.theme.appTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "注销后所有设备立即下线，当前账号数据被清除，该手机号可重新注册。",
            color = com.elnedex.ridediary.ui.theme.appTextSecondary,
            fontSize = 12.sp
        )
        // Only a session whose currentSessionRole is exactly "member" gets an enabled button. Any
        // other value, including the same word in different case, leaves the button disabled, so
        // the callback cannot fire from here.
        val canOpen = uiState.currentSessionRole == "member"
        Button(
            onClick = onOpenDeactivateAccount,
            enabled = canOpen,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 44.dp)
        ) { Text("注销当前账号") }
    }
}
