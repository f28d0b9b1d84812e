/*
 * Converts a trim distance in meters to and from the selector's state and draws the selector. The
 * state is an option key, either a meter count as text or custom, plus the text typed for custom.
 * privacyMetersForOption turns that state back into meters, and privacyOptionForMeters with
 * customPrivacyTextForMeters rebuild it from a published value. The composable keeps no state of
 * its own: it shows what it is given and reports changes through its two callbacks.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

// 隐藏距离选项：值为米数字符串，"custom" 表示使用自定义输入的米数。
private const val CUSTOM_PRIVACY_OPTION = "custom"
/**
 * The list order is the chip order. Every key except custom parses as an integer, which
 * privacyMetersForOption relies on: custom fails to parse and falls through to the typed text, and
 * empty text gives 0.
 */
private val privacyTrimOptions = listOf(
    "0" to "不隐藏",
    "200" to "200米",
    "500" to "500米",
    "1000" to "1公里",
    CUSTOM_PRIVACY_OPTION to "自定义",
)

/** 选中项的米数；自定义项读输入框，读不出数字时为 0。 */
fun privacyMetersForOption(option: String, customText: String): Int =
    option.toIntOrNull() ?: customText.trim().toIntOrNull() ?: 0

/** 已发布的隐藏米数对应的选项：预设值选中预设，其余正数为自定义。 */
fun privacyOptionForMeters(meters: Int?): String = when {
    // Zero, negative and missing values all select the no-trim option.
    meters == null || meters <= 0 -> "0"
    // Example: 500 selects the 500 preset, while 300 matches no key and becomes custom with the
    // text 300.
    privacyTrimOptions.any { it.first == meters.toString() } -> meters.toString()
    else -> CUSTOM_PRIVACY_OPTION
}

/** 自定义项的输入框文字：只有非预设的正数米数才填入。 */
fun customPrivacyTextForMeters(meters: Int?): String =
    if (privacyOptionForMeters(meters) == CUSTOM_PRIVACY_OPTION) meters.toString() else ""

/**
 * 起点/终点隐藏距离选择：一行选项胶囊，选中自定义时出现米数输入框（只收数字）。
 */
@Composable
fun PrivacyTrimSelector(
    title: String,
    selectedOption: String,
    customText: String,
    onOptionSelected: (String) -> Unit,
    onCustomTextChanged: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            privacyTrimOptions.forEach { (option, label) ->
                val selected = option == selectedOption
                // clickable sits outside padding, so the whole padded pill responds to taps, and
                // the large corner radius makes its ends fully round.
                Text(
                    label,
                    color = if (selected) appAccentCyan else appTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .background(appSurfaceElevated, RoundedCornerShape(999.dp))
                        .clickable { onOptionSelected(option) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
        if (selectedOption == CUSTOM_PRIVACY_OPTION) {
            // Non-digits are dropped and at most five digits are kept, so the text always parses
            // as an Int no larger than 99999; for example, typing 1a2345678 passes 12345.
            OutlinedTextField(
                value = customText,
                onValueChange = { text -> onCustomTextChanged(text.filter { it.isDigit() }.take(5)) },
                placeholder = { Text("输入米数", fontSize = 13.sp) },
                suffix = { Text("米", fontSize = 13.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                textStyle = TextStyle(fontSize = 13.sp),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
