/*
 * Renders the phone-number change section of the account security screen as a two-step flow. A
 * collapsed prompt has a button that sets the caller-owned showsPhoneChange flag. The expanded
 * form collects a code for the current number, a new number and a code for that number. Each
 * send-code button passes one number to onRequestChangePhoneCode and reads that number's cooldown
 * from uiState.verificationCooldowns. The form's inputs live in state remembered inside the
 * expanded branch, so they are discarded when that branch leaves composition.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * showsPhoneChange is owned by the caller, and this composable only ever sets it to true.
 * onChangePhoneNumber receives, in order, the current number, its code, the new number and its
 * code.
 */
@Composable
internal fun ColumnScope.AccountSecurityPhoneContent(
    currentPhoneNumber: String,
    uiState: RideDiaryUiState,
    showsPhoneChange: MutableState<Boolean>,
    onChangePhoneNumber: (String, String, String, String) -> Unit,
    onRequestChangePhoneCode: (String) -> Unit
) {

    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "更换手机号",
            color = appTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // An empty current number hides this line, but the collapsed prompt and button below still
        // render.
        if (currentPhoneNumber.isNotEmpty()) {
            Text(
                text = "当前手机号：$currentPhoneNumber",
                color = appTextSecondary,
                fontSize = 13.sp
            )
        }
            // The flag chooses between the collapsed prompt and the full form, and both branches
            // sit in the same padded column.
            if (!showsPhoneChange.value) {
                Text(
                    text = "先验证当前手机号，再绑定新手机号。",
                    color = appTextSecondary,
                    fontSize = 12.sp
                )
                // The button is enabled only when currentSessionRole is exactly "member". Any
                // other role leaves the form unreachable from here.
                Button(
                    onClick = { showsPhoneChange.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 44.dp),
                    enabled = uiState.currentSessionRole == "member"
                ) {
                    Text("更换手机号")
                }
            } else {
                // The value is seeded once from currentPhoneNumber. Because remember has no key, a
                // later change to currentPhoneNumber does not reach this field while the form
                // stays open. Since the field is disabled, this seeded value is what gets sent.
                val currentPhone = remember { mutableStateOf(currentPhoneNumber) }
                val currentPhoneCode = remember { mutableStateOf("") }
                val newPhoneNumber = remember { mutableStateOf("") }
                val newPhoneCode = remember { mutableStateOf("") }
                // The current number is shown but not editable.
                OutlinedTextField(
                    value = currentPhone.value,
                    onValueChange = { currentPhone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 13.sp),
                    label = { Text("当前手机号") },
                    singleLine = true,
                    enabled = false
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = currentPhoneCode.value,
                        onValueChange = { currentPhoneCode.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("当前手机号验证码") },
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 13.sp)
                    )
                    // Cooldowns are looked up under the key "changePhone:" plus the number, and a
                    // missing entry counts as 0 (ready). For example, an entry of 42 disables the
                    // button and shows "42s 后重试".
                    val cooldown =
                        uiState.verificationCooldowns["changePhone:${currentPhone.value}"] ?: 0
                    // If currentPhoneNumber was empty, this button stays disabled and the disabled
                    // field cannot be filled, so the form can never be submitted.
                    Button(
                        onClick = { onRequestChangePhoneCode(currentPhone.value) },
                        enabled = cooldown == 0 && currentPhone.value.isNotEmpty(),
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp)
                    ) {
                        Text(
                            if (cooldown > 0) {
                                "${cooldown}s 后重试"
                            } else {
                                "发送验证码"
                            }
                        )
                    }
                }
                OutlinedTextField(
                    value = newPhoneNumber.value,
                    onValueChange = { newPhoneNumber.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 13.sp),
                    label = { Text("新手机号码") },
                    singleLine = true
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = newPhoneCode.value,
                        onValueChange = { newPhoneCode.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("新手机号验证码") },
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 13.sp)
                    )
                    // This uses the same key scheme as the current number's cooldown, so each
                    // typed new number reads its own entry. Editing the number to a value with no
                    // entry re-enables sending, even while another number is cooling down.
                    val cooldown = uiState.verificationCooldowns["changePhone:${newPhoneNumber.value}"]
                        ?: 0
                    Button(
                        onClick = { onRequestChangePhoneCode(newPhoneNumber.value) },
                        enabled = cooldown == 0 && newPhoneNumber.value.isNotEmpty(),
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp)
                    ) {
                        Text(
                            if (cooldown > 0) {
                                "${cooldown}s 后重试"
                            } else {
                                "发送验证码"
                            }
                        )
                    }
                }
                // A single message is shown for both code requests, so it cannot tell which number
                // it refers to.
                uiState.verificationCodeMessage?.let {
                    Text(it, color = appAccentGreen, fontSize = 12.sp)
                }
                // isNotBlank rejects whitespace-only input, but the values are passed on
                // untrimmed. This differs from the send buttons, which only check isNotEmpty.
                val canSubmitChangePhone =
                    currentPhone.value.isNotBlank() && currentPhoneCode.value.isNotBlank() && newPhoneNumber.value.isNotBlank() && newPhoneCode.value.isNotBlank()
                // Submitting neither collapses nor clears the form. Any reset depends on the
                // caller changing showsPhoneChange.
                Button(
                    onClick = {
                        onChangePhoneNumber(
                            currentPhone.value,
                            currentPhoneCode.value,
                            newPhoneNumber.value,
                            newPhoneCode.value
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 44.dp),
                    enabled = canSubmitChangePhone
                ) {
                    Text("提交更换")
                }
            }

    }
}
