/*
 * Composables for the Mine list: navigation rows, the user card, a published-track picker, the
 * publish form, device details, and member-only account actions. Most rows do nothing but assign a
 * fixed SettingsPage to one MutableState that the caller passes down. Several wrappers share a
 * page: MineDevicesEntry, MineProfileEntry and MineSecurityEntry all open AccountSettings, and
 * FirstPairedDeviceStatusCard and MineTracksEntry both open RecordPermissionGuide. Flags such as
 * expanded, showDeleteAccountDialog, showTagSheet and publishTitle belong to the caller and arrive
 * as MutableState. The dropdown's own expanded and chosen values are the only state kept inside
 * these composables.
 */
package com.elnedex.ridediary.ui.screens

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

// The rows that addMineItems (MineScreenKt.kt) puts in the Mine list. Each entry row opens a
// settings page by writing the shared settingsPage state.

@Composable
private fun MineEntryRow(title: String, page: SettingsPage, settingsPage: MutableState<SettingsPage>) {
    // The "›" value is only a visual arrow. The click overwrites whatever page settingsPage held,
    // so tapping a row that shares its page with the current one sets the same value again and
    // changes nothing.
    AppCard {
        OptionRowDialog(title = title, value = "›", onClick = { settingsPage.value = page })
    }
}

@Composable
internal fun MineUserCard(state: RideDiaryUiState, onPublicChange: () -> Unit) {
    // When currentDisplayName is null, the fallback "新来的摩友" is shown. The status line comes from
    // memberStatusText(state), and the button only forwards the tap to onPublicChange.
    AppCard {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(state.currentDisplayName ?: "新来的摩友", color = appTextPrimary, fontSize = 16.sp)
            Text(memberStatusText(state), color = appTextSecondary, fontSize = 12.sp)
            TextButton(text = "公开主页", onClick = onPublicChange)
        }
    }
}

/** The chosen published track, with the published list to choose from; the caller's choice shows first. */
@Composable
internal fun FilteredPublishedTrackDropdown(selectedTrack: PublishedTrack?, publishedTracks: List<PublishedTrack>) {
    var expanded by remember { mutableStateOf(false) }
    // The state is keyed on selectedTrack. When the caller passes a different track, the
    // remembered choice resets to it. Otherwise a pick from the menu survives recomposition, but
    // it stays inside this composable because no callback reports it.
    var chosenTrack by remember(selectedTrack) { mutableStateOf(selectedTrack) }
    Box {
        // With no choice, meaning selectedTrack is null and nothing has been picked, the button
        // shows the count: three published tracks give "已发布路线（3）". An empty list shows 0, and the
        // menu then opens with no items.
        TextButton(text = chosenTrack?.title ?: "已发布路线（${publishedTracks.size}）", onClick = { expanded = true })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // One item per track, in list order. Tracks with equal titles appear as separate
            // items, and a click both records the pick and closes the menu.
            publishedTracks.forEach { track ->
                DropdownMenuItem(text = { Text(track.title) }, onClick = {
                    chosenTrack = track
                    expanded = false
                })
            }
        }
    }
}

@Composable
internal fun publishSection(
    publishTitle: MutableState<String>,
    showTagSheet: MutableState<Boolean>,
    state: RideDiaryUiState,
    onPublish: () -> Unit,
) {
    AppCard {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TitleField(publishTitle)
            // This only sets showTagSheet to true. Nothing in this section sets it back to false.
            TextButton(text = "选择标签", onClick = { showTagSheet.value = true })
            // Publishing is enabled only when the title has some non-whitespace character and
            // state.isMutating is false. For example, a title of "  " keeps the button disabled.
            Button(onClick = onPublish, enabled = publishTitle.value.isNotBlank() && !state.isMutating) { Text("发布") }
        }
    }
}

@Composable
internal fun FirstPairedDeviceStatusCard(settingsPage: MutableState<SettingsPage>) {
    // This renders a plain entry row, not a status card. It opens RecordPermissionGuide, the same
    // page as MineTracksEntry.
    MineEntryRow("记录保留保障", SettingsPage.RecordPermissionGuide, settingsPage)
}

@Composable
internal fun MineDevicesEntry(settingsPage: MutableState<SettingsPage>) {
    MineEntryRow("登录设备", SettingsPage.AccountSettings, settingsPage)
}

@Composable
internal fun MineTracksEntry(settingsPage: MutableState<SettingsPage>) {
    MineEntryRow("记录设置", SettingsPage.RecordPermissionGuide, settingsPage)
}

@Composable
internal fun MinePublishedTracksEntry(settingsPage: MutableState<SettingsPage>) {
    MineEntryRow("公开分享说明", SettingsPage.AboutHelp, settingsPage)
}

@Composable
internal fun MineProfileEntry(settingsPage: MutableState<SettingsPage>) {
    MineEntryRow("个人资料", SettingsPage.AccountSettings, settingsPage)
}

@Composable
internal fun MineSecurityEntry(settingsPage: MutableState<SettingsPage>) {
    MineEntryRow("帐号与安全", SettingsPage.AccountSettings, settingsPage)
}

@Composable
internal fun MineDeviceDetailHeader(expanded: MutableState<Boolean>) {
    // The whole padded row is the tap target and flips the caller's expanded state.
    // MineDeviceDetailContent reads that same state, so both must be given one shared
    // MutableState.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("本机信息", color = appTextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (expanded.value) "收起" else "展开", color = appTextSecondary, fontSize = 12.sp)
    }
}

@Composable
internal fun MineDeviceDetailContent(expanded: MutableState<Boolean>) {
    // Nothing is shown while collapsed. When expanded, it joins Build.MANUFACTURER, Build.MODEL
    // and the Android release into one line, read at each composition.
    if (expanded.value) {
        Text(
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            color = appTextSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}

/** Sign-out and account deletion (confirmed in a dialog) for members. */
@Composable
internal fun MineAccountActions(
    state: RideDiaryUiState,
    onLogout: () -> Unit,
    showDeleteAccountDialog: MutableState<Boolean>,
    onDeleteAccount: () -> Unit,
) {
    // Only the exact role string "member" gets this block. Any other role sees neither the buttons
    // nor the dialog, even if showDeleteAccountDialog is already true.
    if (state.currentSessionRole != "member") return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(text = "退出登录", onClick = onLogout)
        // The first tap only opens the confirmation dialog. Deletion runs from the dialog's
        // confirm button.
        TextButton(text = "注销账号", onClick = { showDeleteAccountDialog.value = true })
    }
    if (showDeleteAccountDialog.value) {
        // Dismissing outside, cancelling and confirming all clear the flag. Confirm clears it
        // before calling onDeleteAccount, so the dialog closes whatever the callback then does to
        // the session.
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog.value = false },
            confirmButton = {
                TextButton(text = "确认注销", onClick = {
                    showDeleteAccountDialog.value = false
                    onDeleteAccount()
                })
            },
            dismissButton = { TextButton(text = "取消", onClick = { showDeleteAccountDialog.value = false }) },
            title = { Text("注销账号", color = appAccentRed) },
            text = { Text("注销后所有设备立即下线，当前账号数据会被清除。") },
        )
    }
}
