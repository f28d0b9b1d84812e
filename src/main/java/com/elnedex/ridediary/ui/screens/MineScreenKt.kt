/*
 * Builds the rows of the personal screen's lazy list and hands a long set of callbacks down to
 * `MineScreen`. `lambdaMineScreen` passes every argument unchanged to `mineScreenWithFlags`, which
 * passes them to `MineScreen`. `lambdaMineItems` does the same for `addMineItems`, which appends
 * rows to a `LazyListScope` in a fixed order and leaves out the publish row when the session role
 * is "member". The many small helpers each read or replace the value of one `MutableState`. The
 * caller owns these states, so several rows share them: a page switch, an expanded flag or a
 * dialog flag written by one row is seen by the others.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.RideDiaryUiState

/**
 * Returns the held value; a read made during composition subscribes that composition to later
 * writes of the same state.
 */
private fun readString19(state: MutableState<String>): String {
   return state.value
}

/**
 * Replaces the held string; compositions that read this state are scheduled to recompose.
 */
private fun writeString20(state: MutableState<String>, next: String) {
   state.value = next
}

private fun readSettingsPage23(state: MutableState<SettingsPage>): SettingsPage {
   return state.value
}

/**
 * Internal rather than private, so other files in the module can switch the shared settings page
 * through it.
 */
internal fun writeSettingsPage24(state: MutableState<SettingsPage>, page: SettingsPage) {
   state.value = page
}

private fun readBoolean27(state: MutableState<Boolean>): Boolean {
   return state.value
}

/**
 * Internal, so code outside this file in the module can set this flag.
 */
internal fun writeBoolean28(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readBoolean31(state: MutableState<Boolean>): Boolean {
   return state.value
}

internal fun writeBoolean32(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readString35(state: MutableState<String>): String {
   return state.value
}

private fun writeString36(state: MutableState<String>, next: String) {
   state.value = next
}

private fun readString39(state: MutableState<String>): String {
   return state.value
}

private fun writeString40(state: MutableState<String>, next: String) {
   state.value = next
}

private fun readString43(state: MutableState<String>): String {
   return state.value
}

private fun writeString44(state: MutableState<String>, next: String) {
   state.value = next
}

private fun readBoolean46(state: MutableState<Boolean>): Boolean {
   return state.value
}

private fun writeBoolean47(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readBoolean50(state: MutableState<Boolean>): Boolean {
   return state.value
}

/**
 * Internal writer for a Boolean flag; same behaviour as the private writers.
 */
internal fun writeBoolean51(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readBoolean54(state: MutableState<Boolean>): Boolean {
   return state.value
}

internal fun writeBoolean55(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readString57(state: MutableState<String>): String {
   return state.value
}

internal fun writeString58(state: MutableState<String>, next: String) {
   state.value = next
}

/**
 * The LazyColumn parameter is the list's receiver scope, not a composable; each item lambda is
 * composed lazily, only when its row comes into view. Items carry no keys, so leaving out the
 * publish row shifts the positions of every row after it.
 */
private fun addMineItems(
    state: RideDiaryUiState,
    onPublicChange: () -> Unit,
    selectedPublicTrack: PublishedTrack?,
    publishedTracks: List<PublishedTrack>,
    publishTitle: MutableState<String>,
    showTagSheet: MutableState<Boolean>,
    onPublish: () -> Unit,
    settingsPage: MutableState<SettingsPage>,
    deviceDetailExpanded: MutableState<Boolean>,
    onLogout: () -> Unit,
    showDeleteAccountDialog: MutableState<Boolean>,
    onDeleteAccount: () -> Unit,
    LazyColumn: LazyListScope
) {
    // A title row with fixed text, always first.
    LazyColumn.item {
        Text(text = "个人中心")
    }
    LazyColumn.item {
        // The card gets the whole UI state plus the callback for changing public status.
        MineUserCard(
            state = state,
            onPublicChange = onPublicChange
        )
    }
    LazyColumn.item {
        // The selected track may be null; the dropdown receives it as is, along with the full
        // published list.
        FilteredPublishedTrackDropdown(
            selectedTrack = selectedPublicTrack,
            publishedTracks = publishedTracks
        )
    }
    // Members cannot publish, so the publish section is left out for them.
    if (state.currentSessionRole != "member") LazyColumn.item {
        // The title and tag-sheet states are owned by the caller, so a title typed here survives
        // this row leaving composition while scrolled away.
        publishSection(
            publishTitle = publishTitle,
            showTagSheet = showTagSheet,
            state = state,
            onPublish = onPublish
        )
    }
    LazyColumn.item {
        // This and the entry rows below all receive the same settingsPage state, so any of them
        // can change which settings page is shown.
        FirstPairedDeviceStatusCard(
            settingsPage = settingsPage
        )
    }
    LazyColumn.item {
        MineDevicesEntry(
            settingsPage = settingsPage
        )
    }
    LazyColumn.item {
        MineTracksEntry(
            settingsPage = settingsPage
        )
    }
    LazyColumn.item {
        MinePublishedTracksEntry(
            settingsPage = settingsPage
        )
    }
    LazyColumn.item {
        // The header and the content below are separate items sharing deviceDetailExpanded, so a
        // change made through the header shows or hides the content row.
        MineDeviceDetailHeader(
            expanded = deviceDetailExpanded
        )
    }
    LazyColumn.item {
        MineDeviceDetailContent(
            expanded = deviceDetailExpanded
        )
    }
    LazyColumn.item {
        MineProfileEntry(
            settingsPage = settingsPage
        )
    }
    LazyColumn.item {
        MineSecurityEntry(
            settingsPage = settingsPage
        )
    }
    LazyColumn.item {
        // Account actions get the delete-account dialog flag together with both callbacks; the
        // state object is passed as is, so changes made inside reach the caller's flag.
        MineAccountActions(
            state = state,
            onLogout = onLogout,
            showDeleteAccountDialog = showDeleteAccountDialog,
            onDeleteAccount = onDeleteAccount
        )
    }
}

/**
 * Reads an Int state; internal so other files in the module can use it.
 */
internal fun readInt101(state: MutableState<Int>): Int {
   return state.value
}

internal fun writeInt102(state: MutableState<Int>, next: Int) {
   state.value = next
}

private fun readBoolean105(state: MutableState<Boolean>): Boolean {
   return state.value
}

private fun writeBoolean106(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

// Passes the current text of the field to the callback.
private fun submitString85(action: (String) -> Unit, state: MutableState<String>) {
   // The text is read when the submit runs, not when the screen last composed, so the callback
   // gets the latest field contents.
   action(readString85(state))
}

// Raises the flag first, then runs the action.
private fun confirmAndRun66(action: () -> Unit, state: MutableState<Boolean>) {
   // Because the write comes first, the action already sees true; if the action throws, the flag
   // stays raised.
   writeBoolean66(state, true)
   action()
}

internal fun readString61(state: MutableState<String>): String {
   return state.value
}

private fun writeString62(state: MutableState<String>, next: String) {
   state.value = next
}

private fun readBoolean65(state: MutableState<Boolean>): Boolean {
   return state.value
}

/**
 * Private writer used by confirmAndRun66 to raise its flag.
 */
private fun writeBoolean66(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readBoolean69(state: MutableState<Boolean>): Boolean {
   return state.value
}

internal fun writeBoolean70(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

internal fun readString73(state: MutableState<String>): String {
   return state.value
}

private fun writeString74(state: MutableState<String>, next: String) {
   state.value = next
}

internal fun readString77(state: MutableState<String>): String {
   return state.value
}

private fun writeString78(state: MutableState<String>, next: String) {
   state.value = next
}

/**
 * Internal reader for a Boolean flag, so other files in the module can check it.
 */
internal fun readBoolean81(state: MutableState<Boolean>): Boolean {
   return state.value
}

internal fun writeBoolean82(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

private fun readString85(state: MutableState<String>): String {
   return state.value
}

private fun writeString86(state: MutableState<String>, next: String) {
   state.value = next
}

private fun readBoolean89(state: MutableState<Boolean>): Boolean {
   return state.value
}

/**
 * Used by dismissAndRun90 to lower its flag.
 */
private fun writeBoolean90(state: MutableState<Boolean>, next: Boolean) {
   state.value = next
}

// Closes the dialog first, then runs the action.
private fun dismissAndRun90(action: () -> Unit, state: MutableState<Boolean>) {
   // The dialog flag is cleared before the action, so the dialog closes even if the action throws.
   writeBoolean90(state, false)
   action()
}

/**
 * Calls `MineScreen` with the same arguments in the same order. Several callbacks share a type,
 * such as `onBindDevice` and `onActivateDevice`, both `(String) -> Unit`. Because the arguments
 * are passed by position, swapping two of them still compiles but sends each event to the wrong
 * handler.
 */
@Composable
private fun mineScreenWithFlags(
    state: RideDiaryUiState,
    onNavigate: (String) -> Unit,
    onPublicChange: () -> Unit,
    onWithdrawPublic: () -> Unit,
    onUpdatePublicTrack: (String, String) -> Unit,
    onRestorePublicTrack: (String, String) -> Unit,
    onDeletePublic: (String) -> Unit,
    onPublish: (String, String) -> Unit,
    onToggleTag: (String) -> Unit,
    onPrivacyChange: (String, String, String) -> Unit,
    onClearTags: () -> Unit,
    onBindDevice: (String) -> Unit,
    onActivateDevice: (String) -> Unit,
    onBindDeviceConfirm: (String, String?) -> Unit,
    onDeleteAvatar: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    onUnbindDevice: (String) -> Unit,
    onUpdateBasicProfile: (String, String, String, String) -> Unit,
    onSendEmailCode: (String) -> Unit,
    onUpdateNotifications: (String?, String?, String?) -> Unit,
    onConsumePendingEmailCode: () -> Unit,
    onPairDevice: (String) -> Unit,
    onSeedDemoData: () -> Unit,
    onShareTrack: (String) -> Unit,
    onOpenTrackPrivacy: () -> Unit,
    onBindEmail: (String, String) -> Unit,
    onRetryPhotoMetadata: () -> Unit,
    onExportTrack: (Boolean) -> Unit,
    onSyncTrackToCloud: (String) -> Unit,
    onChangePassword: (String, String, String) -> Unit,
    onScanBluetoothDevices: () -> Unit,
    onRefreshBluetoothServices: () -> Unit
) {
   // MineScreen's result is returned as this function's Unit result.
   return MineScreen(state, onNavigate, onPublicChange, onWithdrawPublic, onUpdatePublicTrack, onRestorePublicTrack, onDeletePublic, onPublish, onToggleTag, onPrivacyChange, onClearTags, onBindDevice, onActivateDevice, onBindDeviceConfirm, onDeleteAvatar, onLogout, onDeleteAccount, onUnbindDevice, onUpdateBasicProfile, onSendEmailCode, onUpdateNotifications, onConsumePendingEmailCode, onPairDevice, onSeedDemoData, onShareTrack, onOpenTrackPrivacy, onBindEmail, onRetryPhotoMetadata, onExportTrack, onSyncTrackToCloud, onChangePassword, onScanBluetoothDevices, onRefreshBluetoothServices)
}

/**
 * The public composable entry point; it adds nothing and only delegates, so its parameter order
 * must stay in step with `mineScreenWithFlags`.
 */
@Composable
public fun lambdaMineScreen(
    state: RideDiaryUiState,
    onNavigate: (String) -> Unit,
    onPublicChange: () -> Unit,
    onWithdrawPublic: () -> Unit,
    onUpdatePublicTrack: (String, String) -> Unit,
    onRestorePublicTrack: (String, String) -> Unit,
    onDeletePublic: (String) -> Unit,
    onPublish: (String, String) -> Unit,
    onToggleTag: (String) -> Unit,
    onPrivacyChange: (String, String, String) -> Unit,
    onClearTags: () -> Unit,
    onBindDevice: (String) -> Unit,
    onActivateDevice: (String) -> Unit,
    onBindDeviceConfirm: (String, String?) -> Unit,
    onDeleteAvatar: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    onUnbindDevice: (String) -> Unit,
    onUpdateBasicProfile: (String, String, String, String) -> Unit,
    onSendEmailCode: (String) -> Unit,
    onUpdateNotifications: (String?, String?, String?) -> Unit,
    onConsumePendingEmailCode: () -> Unit,
    onPairDevice: (String) -> Unit,
    onSeedDemoData: () -> Unit,
    onShareTrack: (String) -> Unit,
    onOpenTrackPrivacy: () -> Unit,
    onBindEmail: (String, String) -> Unit,
    onRetryPhotoMetadata: () -> Unit,
    onExportTrack: (Boolean) -> Unit,
    onSyncTrackToCloud: (String) -> Unit,
    onChangePassword: (String, String, String) -> Unit,
    onScanBluetoothDevices: () -> Unit,
    onRefreshBluetoothServices: () -> Unit
): Unit {
   // Positional pass-through, so the parameter list and argument order here must match
   // `mineScreenWithFlags` exactly.
   return mineScreenWithFlags(state, onNavigate, onPublicChange, onWithdrawPublic, onUpdatePublicTrack, onRestorePublicTrack, onDeletePublic, onPublish, onToggleTag, onPrivacyChange, onClearTags, onBindDevice, onActivateDevice, onBindDeviceConfirm, onDeleteAvatar, onLogout, onDeleteAccount, onUnbindDevice, onUpdateBasicProfile, onSendEmailCode, onUpdateNotifications, onConsumePendingEmailCode, onPairDevice, onSeedDemoData, onShareTrack, onOpenTrackPrivacy, onBindEmail, onRetryPhotoMetadata, onExportTrack, onSyncTrackToCloud, onChangePassword, onScanBluetoothDevices, onRefreshBluetoothServices)
}

/**
 * Not composable, because it only registers items; call it from a lazy list's content block with
 * that block's scope as the last argument.
 */
public fun lambdaMineItems(
    state: RideDiaryUiState,
    onPublicChange: () -> Unit,
    selectedPublicTrack: PublishedTrack?,
    publishedTracks: List<PublishedTrack>,
    publishTitle: MutableState<String>,
    showTagSheet: MutableState<Boolean>,
    onPublish: () -> Unit,
    settingsPage: MutableState<SettingsPage>,
    deviceDetailExpanded: MutableState<Boolean>,
    onLogout: () -> Unit,
    showDeleteAccountDialog: MutableState<Boolean>,
    onDeleteAccount: () -> Unit,
    LazyColumn: LazyListScope
): Unit {
   // Forwards by position to addMineItems; both item callbacks are `() -> Unit`, so swapping
   // `onLogout` and `onDeleteAccount` would not be caught by the compiler.
   return addMineItems(state, onPublicChange, selectedPublicTrack, publishedTracks, publishTitle, showTagSheet, onPublish, settingsPage, deviceDetailExpanded, onLogout, showDeleteAccountDialog, onDeleteAccount, LazyColumn)
}
