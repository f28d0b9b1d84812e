/*
 * Draws a two-button single-choice segmented row whose selection lives in the caller's authTab
 * state: 0 selects the first label and 1 the second. Each click writes that button's index and
 * clears ageConfirmed.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AuthTabSegmentContent(
    private val authTab: MutableState<Int>,
    private val ageConfirmed: MutableState<Boolean>,
) {
    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        // The click lambdas are remembered with both state holders as keys, so they are rebuilt
        // only when the caller passes different state objects.
        SegmentedButton(
            selected = authTab.value == 0,
            onClick = remember(authTab, ageConfirmed) {
                {
                    authTab.value = 0
                    // Any click, even on the button that is already selected, resets the
                    // confirmation.
                    ageConfirmed.value = false
                }
            },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            label = { Text("登录") },
        )
        SegmentedButton(
            selected = authTab.value == 1,
            onClick = remember(authTab, ageConfirmed) {
                {
                    authTab.value = 1
                    ageConfirmed.value = false
                }
            },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            label = { Text("注册") },
        )
    }
}
