/*
 * Renders the sharing section of a locally recorded ride track. From it the user publishes or
 * unpublishes the track, sets how much of the start and end to hide for privacy, and picks a route
 * source. Every lasting choice lives in a MutableState the caller passes in, so the values outlive
 * this composable and are read back at publish time. Only the source menu's open flag is
 * remembered locally. The share button and switching the switch on both go through one handler,
 * which either raises the default-subtitle alert or calls onPublish; switching off calls
 * onUnpublish.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.components.PrivacyTrimSelector
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appCardPadding
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appStatusPositive
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Reads the boolean flags as given and writes only into the passed-in states. Although it extends
 * ColumnScope, it lays out its content inside its own padded Column.
 */
@Composable
internal fun ColumnScope.LocalTrackShareContent(
    track: LocalRideTrack,
    isMemberSession: Boolean,
    hasDefaultSubtitle: Boolean,
    canShare: Boolean,
    isUploading: Boolean,
    isUploaded: Boolean,
    isLockedForOtherMember: Boolean,
    isPublishing: Boolean,
    shareButtonText: String,
    isUnpublishing: Boolean,
    isTrackShared: Boolean,
    showsDefaultSubtitleAlertState: MutableState<Boolean>,
    startPrivacyTrimOptionState: MutableState<String>,
    startCustomPrivacyTrimTextState: MutableState<String>,
    endPrivacyTrimOptionState: MutableState<String>,
    endCustomPrivacyTrimTextState: MutableState<String>,
    selectedSourceState: MutableState<String>,
    showsPrivacyOptionsState: MutableState<Boolean>,
    onPublish: (Int, Int, String) -> Unit,
    onUnpublish: () -> Unit
) {
    // These delegated vars read and write straight through to the caller's MutableState objects.
    // Assigning one here, for example from a trim selector callback, updates the caller's state
    // and triggers recomposition.
    var startPrivacyTrimOption by startPrivacyTrimOptionState
    var startCustomPrivacyTrimText by startCustomPrivacyTrimTextState
    var endPrivacyTrimOption by endPrivacyTrimOptionState
    var endCustomPrivacyTrimText by endCustomPrivacyTrimTextState
    var showsPrivacyOptions by showsPrivacyOptionsState
    var selectedSource by selectedSourceState
    var showsDefaultSubtitleAlert by showsDefaultSubtitleAlertState

    // Warns about the default subtitle first; otherwise publishes with the chosen privacy trims and source.
    fun handleShareTap() {
        if (hasDefaultSubtitle) {
            showsDefaultSubtitleAlert = true
        } else {
            // Each trim resolves the same way: a numeric preset option wins, then the parsed
            // custom text, then 0. For example, option "500" gives 500 whatever the custom text
            // says. A non-numeric option with text "300" gives 300, and a non-numeric option with
            // blank text gives 0.
            onPublish(
                startPrivacyTrimOption.toIntOrNull() ?: startCustomPrivacyTrimText.toIntOrNull() ?: 0,
                endPrivacyTrimOption.toIntOrNull() ?: endCustomPrivacyTrimText.toIntOrNull() ?: 0,
                selectedSource
            )
        }
    }

    Column(
        modifier = Modifier.padding(appCardPadding),
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
    ) {
        Text("路线分享", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)

        if (!isMemberSession) {
            Text(
                "游客模式支持记录路线，注册并登录账号可云端备份和分享路线。",
                color = appTextSecondary,
                fontSize = 12.sp
            )
        }

        // Only canShare gates this button. Unlike the switch below, it does not itself check the
        // lock or the publishing and unpublishing flags.
        Button(
            onClick = { handleShareTap() },
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = appButtonMinHeight),
            enabled = canShare
        ) {
            ShareButtonLabelHost(isPublishing = isPublishing, shareButtonText = shareButtonText)
        }

        // 分享开关
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("分享开关", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.weight(1f))
            // The unpublishing text takes priority over the shared state, but the colour follows
            // isTrackShared alone. So "取消中..." stays in the positive colour while the track is
            // still marked shared.
            Text(
                text = when {
                    isUnpublishing -> "取消中..."
                    isTrackShared -> "已分享"
                    else -> "未分享"
                },
                color = if (isTrackShared) appStatusPositive else appTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Switching on takes the same path as the share button, so the default-subtitle alert
            // can also appear from here instead of a publish.
            Switch(
                checked = isTrackShared,
                onCheckedChange = { checked ->
                    if (checked) handleShareTap() else onUnpublish()
                },
                enabled = when {
                    // The order of these cases matters. Lock and in-progress checks come first.
                    // After them, an already shared track can always be switched off even when
                    // canShare is false, while an unshared track needs canShare to be switched on.
                    isLockedForOtherMember -> false
                    isPublishing || isUnpublishing -> false
                    isTrackShared -> true
                    else -> canShare
                }
            )
        }
        // Shown while points are uploading. The text tells the user that sharing continues after
        // the upload finishes.
        if (isUploading) {
            Text("正在先上传轨迹点，上传完成后会继续分享。", color = appTextSecondary, fontSize = 12.sp)
        }
        // The error line appears only when lastUploadError is non-null, and it shows that value as
        // the reason.
        track.lastUploadError?.let {
            Text("上传失败：$it", color = appAccentWarning, fontSize = 12.sp)
        }

        // Downloaded tracks are excluded from this hint, because they get their own message
        // further down.
        if (!isUploaded && !track.isDownloaded) {
            Text("开启分享后会先上传轨迹，上传完成后自动按所选隐私设置分享。", color = appTextSecondary, fontSize = 12.sp)
        }

        if (track.subtitle.isNotBlank()) {
            // The subtitle turns the warning colour when it is still the default, matching the
            // advice text shown below it.
            Text(
                "分享路线描述：${track.subtitle}",
                color = if (hasDefaultSubtitle) appAccentWarning else appTextPrimary,
                fontSize = 13.sp
            )
        }
        if (hasDefaultSubtitle) {
            Text(
                "建议修改路线描述后再分享，方便其他摩友搜索和了解您的路线。",
                color = appAccentWarning,
                fontSize = 11.sp
            )
        }
        if (track.tags.isNotEmpty()) {
            Text(
                "分享标签：${track.tags.joinToString(" / ")}",
                color = appAccentBlue,
                fontSize = 12.sp
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "路线来源",
                color = appTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(8.dp))
            // This flag is remembered locally rather than hoisted, so it resets whenever this
            // composable leaves composition. The state object itself, not its value, is passed to
            // the menu content along with the source state.
            val sourceMenuExpandedState = remember { mutableStateOf(false) }
            var sourceMenuExpanded by sourceMenuExpandedState
            Box {
                TextButton(onClick = { sourceMenuExpanded = true }) {
                    SourceDropdownLabel(selectedSource = selectedSourceState)
                }
                DropdownMenu(
                    expanded = sourceMenuExpanded,
                    onDismissRequest = { sourceMenuExpanded = false }
                ) {
                    SourceDropdownMenuContent(selectedSource = selectedSourceState, expanded = sourceMenuExpandedState)
                }
            }
        }
        if (selectedSource == "gpx_import") {
            Text(
                "请确保对导入路线拥有合法权利，勿将未经授权的他人原创路线公开发布。",
                color = appTextSecondary,
                fontSize = 11.sp
            )
        }
        // The else-if lets the downloaded message take precedence, so at most one of these two
        // notes is shown.
        if (track.isDownloaded) {
            Text("已下载路线不能再次作为自己的路线分享。", color = appTextSecondary, fontSize = 12.sp)
        } else if (isLockedForOtherMember) {
            Text("该路线属于其他会员账号，不能重新分享。", color = appTextSecondary, fontSize = 12.sp)
        }

        // Flips the shared showsPrivacyOptions state. The section's visibility therefore persists
        // in the caller across recompositions.
        Button(
            onClick = { showsPrivacyOptions = !showsPrivacyOptions },
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = appButtonMinHeight),
            enabled = !isLockedForOtherMember
        ) {
            PrivacyOptionsButtonLabel(showsPrivacyOptions = showsPrivacyOptionsState)
        }
        // The trim selectors are composed only while expanded. Their chosen values stay in the
        // caller's state when collapsed, and handleShareTap still uses them then.
        if (showsPrivacyOptions) {
            Text(
                "隐藏起点和终点附近位置是为了保护家庭地址、公司地址等隐私；本地原始记录不会被剪切。",
                color = appTextSecondary,
                fontSize = 12.sp
            )
            // Selections and typed text go into the delegated vars, which update the caller's
            // states. Those are the same values handleShareTap parses when publishing.
            PrivacyTrimSelector(
                title = "隐藏起点",
                selectedOption = startPrivacyTrimOption,
                customText = startCustomPrivacyTrimText,
                onOptionSelected = { startPrivacyTrimOption = it },
                onCustomTextChanged = { startCustomPrivacyTrimText = it }
            )
            // The end trim mirrors the start trim, writing into its own pair of states that feed
            // the second onPublish argument.
            PrivacyTrimSelector(
                title = "隐藏终点",
                selectedOption = endPrivacyTrimOption,
                customText = endCustomPrivacyTrimText,
                onOptionSelected = { endPrivacyTrimOption = it },
                onCustomTextChanged = { endCustomPrivacyTrimText = it }
            )
            Text(
                "隐藏距离只按实际记录到的路线线段累计；暂停或后台未记录形成的缺口不会作为隐藏距离计算，系统会继续隐藏缺口后的已记录路段以保护隐私。",
                color = appTextSecondary,
                fontSize = 12.sp
            )
        }
    }
}
