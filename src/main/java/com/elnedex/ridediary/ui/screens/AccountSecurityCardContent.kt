/*
 * Renders the password part of an account security card in Compose. It shows a heading and a hint
 * that depend on whether the account already has a password, then either a button that opens the
 * form or the form itself. The flag that opens the form is a MutableState owned by the caller, and
 * this content only ever sets it to true. The form keeps its inputs in remembered local state and
 * requests a code through onRequestChangePasswordCode. On submit it validates the inputs, then
 * passes the old password or null, the code and the new password to onChangePassword.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Holds the state and callbacks the card needs, and invoke is an extension on ColumnScope so it
 * can run inside a caller's Column; onChangePassword takes its three arguments in the order old
 * password (nullable), verification code, new password.
 */
internal class AccountSecurityCardContent(
    private val uiState: RideDiaryUiState,
    private val showsChangePassword: androidx.compose.runtime.MutableState<Boolean>,
    private val onChangePassword: (String?, String, String) -> Unit,
    private val onRequestChangePasswordCode: () -> Unit,
) {

    @Composable
    fun ColumnScope.invoke() {
        Column(
                modifier = Modifier.padding(14.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
            Text(
                if (uiState.currentHasPassword) "修改密码" else "设置密码",
                color = appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (uiState.currentHasPassword) "修改您的登录密码，支持旧密码或短信验证。" else "您的密码尚未设置，设置后可使用密码登录。",
                color = appTextSecondary,
                fontSize = 12.sp,
            )

            // The form shows only while the shared flag is true, and nothing in this content
            // resets it to false.
            if (!showsChangePassword.value) {
                Button(
                    onClick = { showsChangePassword.value = true },
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                    enabled = uiState.currentSessionRole == "member",
                ) {
                    ChangePasswordButtonLabel(uiState)
                }
            } else {
                // Change password form
                var oldPassword by remember { mutableStateOf("") }
                var passwordVerificationCode by remember { mutableStateOf("") }
                var newPassword by remember { mutableStateOf("") }
                var confirmPassword by remember { mutableStateOf("") }
                var passwordError by remember { mutableStateOf<String?>(null) }

                // Without an existing password there is no old-password field, so the verification
                // code is the only proof offered.
                if (uiState.currentHasPassword) {
                    OutlinedTextField(
                        value = oldPassword,
                        onValueChange = { oldPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                        label = { Text("旧密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Text("或者", color = appTextSecondary, fontSize = 12.sp)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = passwordVerificationCode,
                        onValueChange = { passwordVerificationCode = it },
                        modifier = Modifier.weight(1f),
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                        label = { Text("验证码") },
                        singleLine = true,
                    )
                    // The cooldown key joins "changePassword:" with the phone number, and a null
                    // phone contributes an empty suffix; a missing entry counts as 0, which
                    // enables the send button, and any other value disables it.
                    val passwordCooldown = uiState.verificationCooldowns["changePassword:${uiState.currentPhoneNumber.orEmpty()}"] ?: 0
                    Button(
                        onClick = onRequestChangePasswordCode,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        enabled = passwordCooldown == 0,
                    ) {
                        CooldownButtonLabel(passwordCooldown)
                    }
                }
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // isError marks a mismatch only once something is typed into the confirm field, so
                // an empty confirm field never shows red.
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("确认新密码") },
                    isError = confirmPassword.isNotEmpty() && newPassword != confirmPassword,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                passwordError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                // The verification code message is shown in the accent colour whenever it is
                // present, independent of any password error above it.
                uiState.verificationCodeMessage?.let {
                    Text(it, color = appAccentGreen, fontSize = 12.sp)
                }
                // Submit enables once code or old password, new and confirmed password are non-blank;
                // length and match are only checked on click.
                val canSubmitPassword = (passwordVerificationCode.isNotBlank() || oldPassword.isNotBlank()) && newPassword.isNotBlank() && confirmPassword.isNotBlank()
                Button(
                    onClick = {
                        if (newPassword.length < 6) {
                            passwordError = "密码至少6位数字或字母"
                        } else if (newPassword != confirmPassword) {
                            passwordError = "两次输入的密码不一致"
                        } else if (passwordVerificationCode.isBlank() && oldPassword.isBlank()) {
                            passwordError = "请输入验证码"
                        } else {
                            // Clearing the error before the callback removes a stale message from
                            // an earlier failed attempt.
                            passwordError = null
                            // A blank old password becomes null, while the code is passed as
                            // typed, so it may be an empty string when only the old password was
                            // entered.
                            onChangePassword(
                                oldPassword.takeIf { it.isNotBlank() },
                                passwordVerificationCode,
                                newPassword,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                    enabled = canSubmitPassword,
                ) {
                    Text("确认修改")
                }
            }
        }
    }
}
