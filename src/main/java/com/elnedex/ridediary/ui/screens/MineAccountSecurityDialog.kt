/*
 * Renders the full-screen account and security page as a composable that keeps no state of its
 * own. Every value it shows comes from the passed RideDiaryUiState and phone string, and every
 * user action goes out through a callback. A header card with a title and exit button sits above a
 * scrolling list of cards for nickname, rider gender, phone change, phone confirmation, logged-in
 * devices and account deactivation. Both the system back gesture and the exit button call
 * onDismiss, so the caller decides how the page closes.
 */
package com.elnedex.ridediary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appBackground

/**
 * The three phone callbacks default to no-ops and phone defaults to an empty string, so a caller
 * that omits them gets phone rows whose input goes nowhere and a change row with an empty current
 * number.
 */
@Composable
fun AccountSecurityPageDialog(
    uiState: RideDiaryUiState,
    phone: String = "",
    onDismiss: () -> Unit,
    onEditNickname: () -> Unit,
    onUpdateRiderGender: (String) -> Unit,
    onChangePhoneNumber: (String, String, String, String) -> Unit,
    onOpenMemberDevices: () -> Unit,
    onOpenDeactivateAccount: () -> Unit,
    onVerifyCode: (String) -> Unit = {},
    onConfirmPhone: (String, String, String) -> Unit = { _, _, _ -> },
    onResendCode: () -> Unit = {},
) {
    Box(modifier = Modifier.fillMaxSize().background(appBackground)) {
        // BackHandler is active only while this page is composed, and it sends the system back
        // press to onDismiss.
        BackHandler { onDismiss() }

        // The cards sit in a LazyColumn so the page scrolls once they exceed the screen height,
        // and the 16 dp bottom content padding keeps the last card off the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                AppCard(cornerRadius = 24.dp) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "帐号与安全",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            color = appTextPrimary,
                            fontWeight = FontWeight.Medium,
                        )
                        TextButton(
                            text = "退出", 
                            onClick = {
                                onDismiss()
                            }
                        )
                    }
                }
            }

            item { GroupTitle("账号信息") }
            item { GroupTitle("限制") }
            item {
                AppCard(cornerRadius = 24.dp, modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP)) {
                    // orEmpty turns a null name into an empty string and ifBlank then substitutes
                    // the placeholder. So null, "" and "   " all show "暂未设置", while any non-blank
                    // name shows as it is.
                    OptionRowDialog(
                        title = "用户昵称",
                        value = uiState.currentDisplayName.orEmpty().ifBlank { "暂未设置" },
                        onClick = onEditNickname,
                    )
                }
            }
            item {
                AppCard(cornerRadius = 24.dp, modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP)) {
                    // Unlike the other rows, this row passes a fixed option list and onSelect
                    // instead of onClick, so the chosen label, such as "女骑", goes straight to
                    // onUpdateRiderGender.
                    OptionRowDialog(
                        title = "人员属性",
                        value = uiState.currentRiderGender.orEmpty().ifBlank { "未设置" },
                        options = listOf("男骑", "女骑", "不公开"),
                        onSelect = onUpdateRiderGender,
                    )
                }
            }
            item {
                AppCard(cornerRadius = 24.dp, modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP)) {
                    // The four-string onChangePhoneNumber callback is passed on unchanged as
                    // onSendCode, and nothing here inspects those strings.
                    PhoneChangeRow(
                        currentPhone = phone,
                        loginState = uiState,
                        onSendCode = onChangePhoneNumber,
                        onVerifyCode = onVerifyCode,
                    )
                }
            }
            // This row reads the same uiState as the change row above, so both rows show one
            // shared login state.
            item {
                AppCard(cornerRadius = 24.dp, modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP)) {
                    PhoneConfirmRow(
                        loginState = uiState,
                        onConfirm = onConfirmPhone,
                        onResendCode = onResendCode,
                    )
                }
            }
            // The value is the number of logged-in devices, so three devices show as "3 个设备". A
            // blank platform shows "未设置".
            item {
                AppCard(cornerRadius = 24.dp, modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP)) {
                    // The subtitle uses the first device flagged isCurrent, so only the earliest
                    // flagged entry counts. With no current device it falls back the same way a
                    // blank platform does, and an empty list shows "0 个设备".
                    OptionRowDialog(
                        title = "云服务已登录设备",
                        subtitle = uiState.memberDevices.firstOrNull { it.isCurrent }?.clientPlatform.orEmpty().ifBlank { "未设置" },
                        value = "${uiState.memberDevices.size} 个设备",
                        onClick = onOpenMemberDevices,
                    )
                }
            }
            item {
                AppCard(cornerRadius = 24.dp, modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP)) {
                    // Tapping this row only calls onOpenDeactivateAccount, so nothing is
                    // deactivated from this composable.
                    OptionRowDialog(
                        title = "注销账号",
                        titleColor = appAccentRed,
                        value = "提交注销申请",
                        onClick = onOpenDeactivateAccount,
                    )
                }
            }
        }
    }
}
