/*
 * Splits account deactivation into two taps. The first button only turns on deactivateConfirmStep,
 * and the second sends the phone number and verification code. All state is owned by the caller
 * through MutableState, so changing the step here swaps which button shows on the next
 * recomposition.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MineScreenDeactivateButton(
    onDeactivateMemberAccount: (String, String) -> Unit,
    deactivatePhoneNumber: MutableState<String>,
    deactivateVerificationCode: MutableState<String>,
    showsDeactivateAccount: MutableState<Boolean>,
    deactivateConfirmStep: MutableState<Boolean>,
) {
    if (deactivateConfirmStep.value) {
        // The confirm button is not gated again; it can only appear after the enabled first button
        // has set the step. It submits, hides the deactivation view and resets the step, so
        // reopening starts at step one.
        Button(
            onClick = {
                onDeactivateMemberAccount(
                    deactivatePhoneNumber.value,
                    deactivateVerificationCode.value,
                )
                showsDeactivateAccount.value = false
                deactivateConfirmStep.value = false
            },
            content = {
                Text("确认永久注销")
            },
        )
    } else {
        Button(
            onClick = {
                deactivateConfirmStep.value = true
            },
            enabled = deactivatePhoneNumber.value.isNotEmpty() &&
                    deactivateVerificationCode.value.isNotEmpty(),
            content = {
                Text("永久注销并删除数据")
            },
        )
    }
}
