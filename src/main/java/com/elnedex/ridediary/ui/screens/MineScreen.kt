/*
 * Draws the account tab: a scrolling list with the session status, settings entries and child
 * items, with dialogs layered over it for login and registration, password reset, nickname
 * editing, the device list, account deactivation, guest data migration, settings pages, cloud
 * backups and an in-app web view. Most dialogs are shown by local remember or rememberSaveable
 * flags that the list's buttons set, while their content comes from RideDiaryUiState. Account
 * changes are not made here; they are sent out through the screen's callbacks, often followed by
 * closing the dialog without waiting for a result. Two top-level helpers support it: one computes
 * a warning for plain-http server addresses, and one builds the status line.
 */
package com.elnedex.ridediary.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appButtonContentPaddingHorizontal
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextSecondary
import java.net.URI
import java.util.Locale

// 非本地的 http:// 地址返回提示文字；本机、局域网地址或 https 返回 null
private fun baseUrlWarning(url: String): String? {
    val trimmed = url.trim()
    if (trimmed.isBlank()) {
        return null
    }
    val lower = trimmed.lowercase(Locale.ROOT)
    if (!lower.startsWith("http://")) {
        return null
    }
    if (lower.startsWith("https://")) {
        return null
    }
    // Stays null unless the host check below reaches the assignment; if URI parsing throws, the
    // empty catch leaves it null and the function returns no warning.
    var warning: String? = null
    try {
        // A URI with no host part ends the check with no warning.
        val host = URI(trimmed).host ?: return null
        if (host != "127.0.0.1" && !host.equals("localhost", ignoreCase = true) && host != "::1") {
            val parts = host.split(".")
            // A host with exactly four dot-separated parts is tested as an IPv4 address; hosts
            // with any other part count, such as "api.example.org" with three, go straight to the
            // warning.
            if (parts.size == 4) {
                // If either of the first two parts is not a number, the function returns null
                // without a warning.
                val first = parts[0].toIntOrNull() ?: return null
                val second = parts[1].toIntOrNull() ?: return null
                if (first == 10 || first == 172 && second in 16..31 || first == 192 && second == 168) {
                    return null
                }
            }
            warning = "非本地地址建议使用 HTTPS，保存时 http:// 将被拒绝"
        }
    } catch (e: Exception) {
    }
    return warning
}

/**
 * Returns the guest label for any role other than exactly "member". Members get the formal-member
 * label, with the contribution score appended when the balance is known; a balance of 120 gives
 * "正式会员 · 贡献分 120", and a null balance gives the label alone.
 */
internal fun memberStatusText(uiState: RideDiaryUiState): String {
    if (uiState.currentSessionRole != "member") {
        return "游客模式"
    }
    val creditBalance = uiState.currentCreditBalance
    return if (creditBalance != null) "正式会员 · 贡献分 $creditBalance" else "正式会员"
}

/**
 * Renders the account tab from uiState and reports user actions through the callbacks; it does not
 * modify uiState itself. Parameters with default no-op lambdas can be omitted by callers, and the
 * matching buttons then only open or close local dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MineScreen(
    uiState: RideDiaryUiState,
    onBaseUrlChanged: (String) -> Unit,
    onSignOutGuestSession: () -> Unit,
    onRequestGuestMode: () -> Unit,
    onRegisterMember: (String, String) -> Unit,
    onLoginMember: (String, String) -> Unit,
    onRequestMemberVerificationCode: (String) -> Unit,
    onLoginMemberWithVerificationCode: (String, String) -> Unit,
    onRequestMemberPasswordResetCode: (String) -> Unit,
    onResetMemberPassword: (String, String, String) -> Unit,
    onRefreshMemberDevices: () -> Unit,
    onRevokeMemberDevice: (String) -> Unit,
    onRequestDeactivateAccountCode: (String) -> Unit,
    onDeactivateMemberAccount: (String, String?) -> Unit,
    onConfirmGuestDataMigration: () -> Unit,
    onSkipGuestDataMigration: () -> Unit,
    onReopenGuestDataMigration: () -> Unit,
    onUpdateRiderGender: (String) -> Unit,
    onChangePhoneNumber: (String, String, String, String) -> Unit,
    onUpdateDisplayName: (String) -> Unit,
    onUpdateDefaultVehicle: (String?, String?, String?) -> Unit,
    onRefreshCloudTracks: () -> Unit,
    onSyncCloudTrack: (String) -> Unit,
    onDownloadCloudTrack: () -> Unit = {},
    onSubmitBugFeedback: (String) -> Unit,
    onFetchBugFeedback: () -> Unit = {},
    onReplyBugFeedback: (String, String) -> Unit = { _, _ -> },
    onOpenAbout: () -> Unit = {},
    onSetCloudEnabled: (Boolean) -> Unit = {},
    onRequestChangePhoneCode: (String) -> Unit = {},
    onChangePassword: (String, String, String) -> Unit = { _, _, _ -> },
    onRequestChangePasswordCode: () -> Unit = {},
    onDismissPasswordHint: () -> Unit = {},
) {
    val context = LocalContext.current
    // Editable copy of the server address for the address settings page. Keying remember on
    // uiState.apiBaseUrl discards unsaved edits and starts over whenever the stored address
    // changes.
    val apiBaseUrlDraft = remember(uiState.apiBaseUrl) { mutableStateOf(uiState.apiBaseUrl) }
    // null=主列表，非 null=打开对应的设置页弹窗
    val selectedSettingsPageState = rememberSaveable { mutableStateOf<SettingsPage?>(null) }
    // Kept both as the raw state holder, which is handed to the child items below, and as a
    // delegated var for local reads and writes. Both refer to the same saveable value, so a page
    // chosen by a child item opens its dialog here.
    var selectedSettingsPage by selectedSettingsPageState
    var showsCloudBackup by rememberSaveable { mutableStateOf(false) }
    // ── 会员登录弹窗 ──
    var showsMemberAuth by rememberSaveable { mutableStateOf(false) }
    // Phone, password and code are shared by the login dialog and the nested password-reset
    // dialog, so a number typed in one appears in the other. They are wiped whenever the login
    // dialog closes; see the effect further down.
    var memberPhoneNumber by rememberSaveable { mutableStateOf("") }
    var memberPassword by rememberSaveable { mutableStateOf("") }
    var memberVerificationCode by rememberSaveable { mutableStateOf("") }
    // Held with remember rather than rememberSaveable, so the agreement tick is not restored after
    // the activity is recreated, while the saveable fields around it are. One flag serves both
    // login tabs.
    var privacyAgreed by remember { mutableStateOf(false) }
    var ageConfirmed by rememberSaveable { mutableStateOf(false) }
    var showsNicknameEditor by rememberSaveable { mutableStateOf(false) }
    // URL of the agreement page to show. A non-null value opens the web view dialog at the end of
    // the Box, and null closes it. Like privacyAgreed, it is not saveable.
    val webViewUrlState = remember { mutableStateOf<String?>(null) }
    var webViewUrl by webViewUrlState
    var nicknameDraft by rememberSaveable { mutableStateOf("") }
    var showsMemberDevices by rememberSaveable { mutableStateOf(false) }
    // ── 注销账号 ──
    var showsDeactivateAccount by rememberSaveable { mutableStateOf(false) }
    // Filled from the bound phone number when the deactivation dialog is opened, and shown
    // read-only there.
    var deactivatePhoneNumber by rememberSaveable { mutableStateOf("") }
    var deactivateVerificationCode by rememberSaveable { mutableStateOf("") }
    // False means the first step (explanation and code entry); true means the final confirmation
    // step.
    var deactivateConfirmStep by rememberSaveable { mutableStateOf(false) }
    // The feedback draft lives here, outside the feedback page, so text typed there survives
    // closing and reopening the page until it is submitted.
    var bugFeedbackDraft by rememberSaveable { mutableStateOf("") }
    var showsPasswordHint by rememberSaveable { mutableStateOf(false) }
    // Tracks count as the user's own when their ownerUserId equals currentGuestUserId. The count
    // feeds the summary line, and ownTrack is used only to decide whether any exist.
    val ownTracks = uiState.tracks.filter { it.ownerUserId == uiState.currentGuestUserId }
    val ownTrack = ownTracks.firstOrNull()
    // Runs on first composition and again each time the session id changes. It fetches cloud
    // tracks only when a session exists and the cloud list is still empty, so switching sessions
    // while the list has entries does not refetch.
    LaunchedEffect(uiState.currentGuestSessionId) {
        if (uiState.currentGuestSessionId != null && uiState.cloudTracks.isEmpty()) {
            onRefreshCloudTracks()
        }
    }

    // ── 无密码提示弹窗 ──
    LaunchedEffect(uiState.currentSessionRole, uiState.currentHasPassword) {
        if (uiState.currentSessionRole == "member" && !uiState.currentHasPassword && !uiState.passwordHintDismissed) {
            showsPasswordHint = true
        }
    }
    if (showsPasswordHint) {
        // All three ways out clear the local flag and call onDismissPasswordHint; "去设置" also opens
        // the account settings page.
        AlertDialog(
            onDismissRequest = {
                showsPasswordHint = false
                onDismissPasswordHint()
            },
            confirmButton = {
                TextButton(onClick = {
                    showsPasswordHint = false
                    onDismissPasswordHint()
                    selectedSettingsPage = SettingsPage.AccountSettings
                }) {
                    Text("去设置")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showsPasswordHint = false
                    onDismissPasswordHint()
                }) { Text("暂不") }
            },
            title = { Text("未设置密码") },
            text = { Text("当前会员账号还没有设置登录密码，建议前往账号设置页设置。") },
        )
    }

    // The LazyColumn is the base layer. Every dialog below is a sibling declared after it and is
    // shown purely by its own flag or uiState condition, so more than one can be composed at the
    // same time.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(appColumnSpacing),
        ) {
            // ── 账号 ──
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = memberStatusText(uiState), fontSize = 14.sp)
                    Text(
                        text = if (ownTrack != null) "已发布 ${ownTracks.size} 条路线" else "暂无发布路线",
                        fontSize = 12.sp,
                        color = appTextSecondary,
                    )
                    // Members see sign-out; any other role sees the login entry and a guest-mode
                    // button.
                    if (uiState.currentSessionRole == "member") {
                        TextButton(onClick = onSignOutGuestSession) { Text("退出登录") }
                    } else {
                        Button(
                            onClick = {
                                ageConfirmed = false
                                showsMemberAuth = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("登录 / 注册") }
                        TextButton(onClick = onRequestGuestMode) { Text("游客模式") }
                    }
                }
            }
            // ── 设置 ──
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { selectedSettingsPage = SettingsPage.AccountSettings }) { Text("账号与安全") }
                    TextButton(onClick = { selectedSettingsPage = SettingsPage.VehicleInfo }) { Text("车辆信息") }
                    // The cloud list is requested before the dialog is flagged open, so the dialog
                    // can pick up the refreshed records once uiState updates.
                    TextButton(onClick = {
                        onRefreshCloudTracks()
                        showsCloudBackup = true
                    }) { Text("云端备份记录") }
                    TextButton(onClick = { selectedSettingsPage = SettingsPage.BugFeedback }) { Text("问题反馈") }
                    // Opens the about page dialog and also notifies the caller through
                    // onOpenAbout.
                    TextButton(onClick = { selectedSettingsPage = SettingsPage.AboutHelp; onOpenAbout() }) { Text("关于") }
                    // Shows the privacy policy in the in-app web view dialog rather than on a
                    // settings page.
                    TextButton(onClick = { webViewUrl = "https://www.ridediary.example/motuo/privacy.html" }) {
                        Text("隐私政策")
                    }
                    // ServiceAddress has no dedicated branch in the page dispatch below and is
                    // handled by the fallback dialog.
                    TextButton(onClick = { selectedSettingsPage = SettingsPage.ServiceAddress }) { Text("服务地址") }
                }
            }
            // These items get the MutableState holders rather than plain values, which lets them
            // set the selected page or the web view URL that this screen reacts to.
            item { with(AppearanceSettingsItem(selectedSettingsPageState)) { invoke() } }
            item { MineScreenPermissionGuide(selectedSettingsPageState) }
            item { AboutHelpCardItem(selectedSettingsPageState) }
            item { MineScreenTerms(webViewUrlState) }
        }

        // Clears phone, password and code whenever the login dialog is closed, and also on a first
        // composition with it closed. Submit buttons pass the current values to their callback
        // before flipping the flag, so the callback receives them before this effect wipes them.
        LaunchedEffect(showsMemberAuth) {
            if (!showsMemberAuth) {
                memberPhoneNumber = ""
                memberPassword = ""
                memberVerificationCode = ""
            }
        }
        if (showsMemberAuth) {
            // Declared inside the if, so both values are forgotten when the dialog closes;
            // reopening always starts on the verification-code tab (0) with the reset dialog
            // hidden.
            var authTab by rememberSaveable { mutableStateOf(0) }
            var showsPasswordReset by rememberSaveable { mutableStateOf(false) }
            // confirmButton is empty because each tab puts its own submit button inside the text
            // slot, and the only footer button closes the dialog.
            AlertDialog(
                onDismissRequest = { showsMemberAuth = false },
                confirmButton = {},
                dismissButton = {
                    Button(
                        onClick = { showsMemberAuth = false },
                        modifier = Modifier.defaultMinSize(minHeight = 30.dp),
                        contentPadding = PaddingValues(horizontal = appButtonContentPaddingHorizontal, vertical = 6.dp),
                    ) { Text("关闭") }
                },
                title = { Text("会员登录") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "账号可在多台设备登录，并使用同一份云端备份、分享、下载和互动能力。",
                            fontSize = 12.sp,
                        )
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                            // Tab index 0 is code login and 1 is password login; the stored index
                            // drives the if/else below.
                            listOf("验证码登录", "密码登录").forEachIndexed { index, label ->
                                SegmentedButton(
                                    selected = authTab == index,
                                    onClick = {
                                        authTab = index
                                        ageConfirmed = false
                                    },
                                    shape = SegmentedButtonDefaults.itemShape(index = index, count = 2),
                                ) { Text(label, fontSize = 12.sp) }
                            }
                        }
                        OutlinedTextField(
                            value = memberPhoneNumber,
                            onValueChange = { memberPhoneNumber = it.filter { c -> c.isDigit() }.take(11) },
                            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 40.dp),
                            label = { Text("手机号") },
                            singleLine = true,
                        )
                        if (authTab == 0) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                OutlinedTextField(
                                    value = memberVerificationCode,
                                    onValueChange = { memberVerificationCode = it.take(6) },
                                    modifier = Modifier.weight(1f).defaultMinSize(minHeight = 40.dp),
                                    label = { Text("验证码") },
                                    singleLine = true,
                                )
                                // Cooldowns are looked up by purpose and phone as
                                // "login:<number>", and a missing entry means 0. With 42 stored,
                                // the button reads "42s" and is disabled; changing the number
                                // switches to that number's entry.
                                val loginCooldown = uiState.verificationCooldowns["login:$memberPhoneNumber"] ?: 0
                                Button(
                                    onClick = { onRequestMemberVerificationCode(memberPhoneNumber) },
                                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                                    enabled = loginCooldown == 0 && memberPhoneNumber.isNotEmpty(),
                                    contentPadding = PaddingValues(horizontal = appButtonContentPaddingHorizontal, vertical = 0.dp),
                                ) {
                                    Text(if (loginCooldown > 0) "${loginCooldown}s" else "获取验证码", fontSize = 12.sp)
                                }
                            }
                            // verificationCodeMessage is shown as-is whenever it is non-null; the
                            // deactivation dialog shows the same field.
                            uiState.verificationCodeMessage?.let { message ->
                                Text(message, color = appAccentGreen, fontSize = 12.sp)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon itself is the tap target that flips privacyAgreed, and
                                // its description and tint follow the same flag.
                                Icon(
                                    imageVector = if (privacyAgreed) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
                                    contentDescription = if (privacyAgreed) "已同意" else "未同意",
                                    modifier = Modifier.size(18.dp).clickable { privacyAgreed = !privacyAgreed },
                                    tint = if (privacyAgreed) appAccentCyan else appTextSecondary,
                                )
                                Spacer(Modifier.width(4.dp))
                                // Each bracketed title carries a "url" annotation between push and
                                // pop, while the plain connecting text carries none.
                                val agreementText = buildAnnotatedString {
                                    withStyle(SpanStyle(color = appTextSecondary, fontSize = 12.sp)) { append("已阅读并同意") }
                                    pushStringAnnotation("url", "https://www.ridediary.example/motuo/terms.html")
                                    withStyle(SpanStyle(color = appAccentCyan, fontSize = 12.sp)) { append("《用户协议》") }
                                    pop()
                                    withStyle(SpanStyle(color = appTextSecondary, fontSize = 12.sp)) { append("和") }
                                    pushStringAnnotation("url", "https://www.ridediary.example/motuo/privacy.html")
                                    withStyle(SpanStyle(color = appAccentCyan, fontSize = 12.sp)) { append("《隐私政策》") }
                                    pop()
                                }
                                ClickableText(
                                    text = agreementText,
                                    modifier = Modifier.weight(1f),
                                    onClick = { offset ->
                                        agreementText.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                                            webViewUrl = it.item
                                        }
                                    },
                                )
                            }
                            // Sends phone and code, then closes at once without waiting for a
                            // result. The button becomes enabled once the agreement box is ticked.
                            Button(
                                onClick = {
                                    onLoginMemberWithVerificationCode(memberPhoneNumber, memberVerificationCode)
                                    showsMemberAuth = false
                                },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 40.dp),
                                enabled = privacyAgreed,
                            ) { Text("登录 / 注册") }
                            Text(
                                "未注册手机号将自动创建会员账号",
                                fontSize = 11.sp,
                                color = appTextSecondary,
                            )
                        } else {
                            // The password is kept as typed, with no trimming or length cap, and
                            // masked on screen.
                            OutlinedTextField(
                                value = memberPassword,
                                onValueChange = { memberPassword = it },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 40.dp),
                                label = { Text("密码") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = if (privacyAgreed) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
                                    contentDescription = if (privacyAgreed) "已同意" else "未同意",
                                    modifier = Modifier.size(18.dp).clickable { privacyAgreed = !privacyAgreed },
                                    tint = if (privacyAgreed) appAccentCyan else appTextSecondary,
                                )
                                Spacer(Modifier.width(4.dp))
                                // Same agreement text and tap handling as the code tab, rebuilt
                                // for this branch.
                                val agreementText = buildAnnotatedString {
                                    withStyle(SpanStyle(color = appTextSecondary, fontSize = 12.sp)) { append("已阅读并同意") }
                                    pushStringAnnotation("url", "https://www.ridediary.example/motuo/terms.html")
                                    withStyle(SpanStyle(color = appAccentCyan, fontSize = 12.sp)) { append("《用户协议》") }
                                    pop()
                                    withStyle(SpanStyle(color = appTextSecondary, fontSize = 12.sp)) { append("和") }
                                    pushStringAnnotation("url", "https://www.ridediary.example/motuo/privacy.html")
                                    withStyle(SpanStyle(color = appAccentCyan, fontSize = 12.sp)) { append("《隐私政策》") }
                                    pop()
                                }
                                ClickableText(
                                    text = agreementText,
                                    modifier = Modifier.weight(1f),
                                    onClick = { offset ->
                                        agreementText.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                                            webViewUrl = it.item
                                        }
                                    },
                                )
                            }
                            // Sends phone and password and closes the dialog immediately, with the
                            // same agreement-tick enabling as the code tab.
                            Button(
                                onClick = {
                                    onLoginMember(memberPhoneNumber, memberPassword)
                                    showsMemberAuth = false
                                },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 40.dp),
                                enabled = privacyAgreed,
                            ) { Text("登录") }
                            // Opens the reset dialog on top while the login dialog stays open.
                            TextButton(onClick = { showsPasswordReset = true }) { Text("忘记密码？") }
                        }
                    }
                },
                containerColor = appSurface,
            )
            // ── 重置密码 ──
            if (showsPasswordReset) {
                // Composed only while the login dialog is open, since it sits inside that if;
                // closing the login dialog also removes this one.
                AlertDialog(
                    onDismissRequest = { showsPasswordReset = false },
                    confirmButton = {},
                    dismissButton = {
                        Button(
                            onClick = { showsPasswordReset = false },
                            modifier = Modifier.defaultMinSize(minHeight = 30.dp),
                            contentPadding = PaddingValues(horizontal = appButtonContentPaddingHorizontal, vertical = 6.dp),
                        ) { Text("关闭") }
                    },
                    title = { Text("重置密码") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Edits the same memberPhoneNumber as the login dialog, so a number
                            // already entered there is prefilled.
                            OutlinedTextField(
                                value = memberPhoneNumber,
                                onValueChange = { memberPhoneNumber = it },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight),
                                label = { Text("手机号") },
                                singleLine = true,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                OutlinedTextField(
                                    value = memberVerificationCode,
                                    onValueChange = { memberVerificationCode = it.take(6) },
                                    modifier = Modifier.weight(1f).defaultMinSize(minHeight = appButtonMinHeight),
                                    label = { Text("验证码") },
                                    singleLine = true,
                                )
                                // Uses a separate "resetPassword:<number>" cooldown, so a running
                                // login-code countdown for the same number does not block this
                                // button.
                                val resetCooldown = uiState.verificationCooldowns["resetPassword:$memberPhoneNumber"] ?: 0
                                Button(
                                    onClick = { onRequestMemberPasswordResetCode(memberPhoneNumber) },
                                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                                    enabled = resetCooldown == 0 && memberPhoneNumber.isNotEmpty(),
                                    contentPadding = PaddingValues(horizontal = appButtonContentPaddingHorizontal, vertical = 0.dp),
                                ) {
                                    Text(if (resetCooldown > 0) "${resetCooldown}s" else "获取验证码", fontSize = 12.sp)
                                }
                            }
                            OutlinedTextField(
                                value = memberPassword,
                                onValueChange = { memberPassword = it },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight),
                                label = { Text("新密码") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                            )
                            // Sends phone, code and new password in that order, then closes only
                            // this dialog, returning to the login dialog with the fields still
                            // filled.
                            Button(
                                onClick = {
                                    onResetMemberPassword(memberPhoneNumber, memberVerificationCode, memberPassword)
                                    showsPasswordReset = false
                                },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = appButtonMinHeight),
                            ) { Text("重置密码") }
                        }
                    },
                    containerColor = appSurface,
                )
            }
        }

        // ── 修改昵称 ──
        if (showsNicknameEditor) {
            // The draft is prefilled from currentDisplayName by the account page callback before
            // this opens; saving passes the draft unchanged and closes.
            AlertDialog(
                onDismissRequest = { showsNicknameEditor = false },
                confirmButton = {
                    Button(onClick = {
                        onUpdateDisplayName(nicknameDraft)
                        showsNicknameEditor = false
                    }) { Text("保存") }
                },
                dismissButton = {
                    Button(onClick = { showsNicknameEditor = false }) { Text("取消") }
                },
                title = { Text("修改昵称") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                        Text("昵称最多 8 个汉字。游客模式昵称固定为「新来的摩友」。", fontSize = 12.sp)
                        OutlinedTextField(
                            value = nicknameDraft,
                            onValueChange = {
                                if (it.length <= 8) {
                                    nicknameDraft = it
                                }
                            },
                            label = { Text("昵称") },
                            singleLine = true,
                        )
                    }
                },
                containerColor = appSurface,
            )
        }

        // ── 登录设备 ──
        if (showsMemberDevices) {
            AlertDialog(
                onDismissRequest = { showsMemberDevices = false },
                confirmButton = {
                    Button(onClick = { showsMemberDevices = false }) { Text("关闭") }
                },
                title = { Text("登录设备") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                        // An empty list is shown as still loading. The list is requested just
                        // before this dialog opens from the account page.
                        if (uiState.memberDevices.isEmpty()) {
                            Text("正在读取设备列表...", fontSize = 12.sp)
                        } else {
                            for (device in uiState.memberDevices) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(device.deviceName, fontSize = 13.sp)
                                        // A null platform or version is left out: only a platform
                                        // gives just that text, and both null give an empty line.
                                        Text(
                                            listOfNotNull(device.clientPlatform, device.appVersion).joinToString(" · "),
                                            color = appTextSecondary,
                                            fontSize = 11.sp,
                                        )
                                    }
                                    // The current device cannot be taken offline from here; every
                                    // other entry offers revoking by its sessionId.
                                    if (device.isCurrent) {
                                        Text("当前设备", color = appAccentGreen, fontSize = 12.sp)
                                    } else {
                                        Button(onClick = { onRevokeMemberDevice(device.sessionId) }) { Text("下线") }
                                    }
                                }
                            }
                        }
                    }
                },
                containerColor = appSurface,
            )
        }

        // ── 注销账号 ──
        if (showsDeactivateAccount) {
            // Two-step flow driven by deactivateConfirmStep: the first press of the confirm button
            // only advances to the warning step, and the request is sent on the second press.
            AlertDialog(
                onDismissRequest = {
                    showsDeactivateAccount = false
                    deactivateConfirmStep = false
                },
                confirmButton = {
                    Button(onClick = {
                        if (deactivateConfirmStep) {
                            // The code string is always passed, so the nullable second parameter
                            // receives a non-null value here. The dialog closes and the step
                            // resets right after.
                            onDeactivateMemberAccount(deactivatePhoneNumber, deactivateVerificationCode)
                            showsDeactivateAccount = false
                            deactivateConfirmStep = false
                        } else {
                            deactivateConfirmStep = true
                        }
                    }) { Text(if (deactivateConfirmStep) "确认注销" else "下一步") }
                },
                dismissButton = {
                    Button(onClick = {
                        if (deactivateConfirmStep) {
                            deactivateConfirmStep = false
                        } else {
                            showsDeactivateAccount = false
                        }
                    }) { Text(if (deactivateConfirmStep) "返回" else "取消") }
                },
                title = { Text(if (deactivateConfirmStep) "确认注销账号" else "注销账号") },
                text = {
                    if (deactivateConfirmStep) {
                        Text(
                            "此操作不可撤销。注销后所有设备立即下线，当前账号数据将被清除。历史公开路线和互动数据将匿名保留。该手机号可用于注册新账号，但旧数据不继承。",
                            fontSize = 12.sp,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(appColumnSpacing)) {
                            Text(
                                "注销后所有设备立即下线，当前账号数据会被清除。历史公开路线和互动数据将匿名保留。该手机号可用于注册新账号，但旧数据不继承。",
                                fontSize = 12.sp,
                            )
                            // Read-only: the number is set from the bound phone when the dialog
                            // opens and cannot be edited.
                            OutlinedTextField(
                                value = deactivatePhoneNumber,
                                onValueChange = { deactivatePhoneNumber = it },
                                enabled = false,
                                label = { Text("手机号") },
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = deactivateVerificationCode,
                                onValueChange = { deactivateVerificationCode = it.take(6) },
                                label = { Text("验证码") },
                                singleLine = true,
                            )
                            // Cooldown entry keyed "deactivateAccount:<number>", separate from the
                            // login and reset countdowns.
                            val deactivateCooldown = uiState.verificationCooldowns["deactivateAccount:$deactivatePhoneNumber"] ?: 0
                            Button(
                                onClick = { onRequestDeactivateAccountCode(deactivatePhoneNumber) },
                                enabled = deactivateCooldown == 0 && deactivatePhoneNumber.isNotEmpty(),
                            ) {
                                Text(if (deactivateCooldown > 0) "${deactivateCooldown}s" else "获取验证码")
                            }
                            uiState.verificationCodeMessage?.let { message ->
                                Text(message, color = appAccentGreen, fontSize = 12.sp)
                            }
                        }
                    }
                },
                containerColor = appSurface,
            )
        }

        // ── 游客数据迁移：仅在存在未上传完且非下载的本地轨迹时提示 ──
        if (uiState.hasPendingGuestDataMigration &&
            uiState.localTracks.any { it.uploadedPointCount < it.pointCount && !it.isDownloaded }
        ) {
            // No local flag controls this dialog. It shows while
            // uiState.hasPendingGuestDataMigration holds and at least one local track is not
            // downloaded and has fewer uploaded points than total points; 80 of 120 qualifies, 120
            // of 120 does not. Tapping outside counts as skipping, and the dialog disappears only
            // once the callbacks change uiState.
            AlertDialog(
                onDismissRequest = onSkipGuestDataMigration,
                confirmButton = {
                    Button(onClick = onConfirmGuestDataMigration) { Text("迁移") }
                },
                dismissButton = {
                    Button(onClick = onSkipGuestDataMigration) { Text("跳过") }
                },
                title = { Text("迁移游客数据") },
                text = { Text("检测到游客模式下有未上传的路线，是否迁移到当前会员账号？") },
                containerColor = appSurface,
            )
        }

        // ── 设置页弹窗 ──
        if (selectedSettingsPage != null) {
            // A delegated var cannot be smart-cast, so its value is read once into page for the
            // when and the fallback call.
            val page = selectedSettingsPage!!
            // Three pages have their own dialogs. Every other SettingsPage value, including
            // ServiceAddress and AboutHelp, falls to SettingsDetailPageDialog, which receives the
            // address draft holder and a warning where baseUrlWarning's local result takes
            // precedence over uiState.apiBaseURLWarning.
            when (page) {
                SettingsPage.BugFeedback -> BugFeedbackPageDialog(
                    uiState,
                    bugFeedbackDraft,
                    { bugFeedbackDraft = it },
                    {
                        // Submitting passes the current draft and then clears it, whereas closing
                        // the page keeps an unsent draft.
                        onSubmitBugFeedback(bugFeedbackDraft)
                        bugFeedbackDraft = ""
                    },
                    { selectedSettingsPage = null },
                    onFetchBugFeedback,
                    onReplyBugFeedback,
                )
                // The bound phone is passed as empty text when unknown, and the lambdas here open
                // the nickname, device and deactivation dialogs of this screen.
                SettingsPage.AccountSettings -> AccountSecurityPageDialog(
                    uiState,
                    uiState.currentPhoneNumber ?: "",
                    { selectedSettingsPage = null },
                    {
                        nicknameDraft = uiState.currentDisplayName ?: ""
                        showsNicknameEditor = true
                    },
                    onUpdateRiderGender,
                    onChangePhoneNumber,
                    {
                        // Refresh is requested before the devices dialog shows, and that dialog
                        // displays its loading text until memberDevices is non-empty.
                        onRefreshMemberDevices()
                        showsMemberDevices = true
                    },
                    {
                        // 从已绑定手机号自动填入
                        deactivatePhoneNumber = uiState.currentPhoneNumber ?: ""
                        showsDeactivateAccount = true
                    },
                    onRequestChangePhoneCode,
                    onChangePassword,
                    onRequestChangePasswordCode,
                )
                SettingsPage.VehicleInfo -> VehicleInfoPageDialog(
                    uiState,
                    { selectedSettingsPage = null },
                    onUpdateDefaultVehicle,
                )
                else -> SettingsDetailPageDialog(
                    page,
                    { selectedSettingsPage = null },
                    apiBaseUrlDraft,
                    baseUrlWarning(apiBaseUrlDraft.value) ?: uiState.apiBaseURLWarning,
                    onBaseUrlChanged,
                )
            }
        }

        // ── 云端备份记录 ──
        if (showsCloudBackup) {
            // Sync, the cloud switch and download go straight to the callbacks; the list was
            // refreshed when the entry was tapped.
            CloudBackupRecordsDialog(
                uiState,
                { showsCloudBackup = false },
                onSyncCloudTrack,
                onSetCloudEnabled,
                onDownloadCloudTrack,
            )
        }

        // ── 用户协议 / 隐私政策 WebView ──
        val templateUrl = webViewUrl
        // webViewUrl is copied to a local val so the null check smart-casts and the factory lambda
        // captures one fixed value.
        if (templateUrl != null) {
            // usePlatformDefaultWidth = false lets the dialog span the full window width, and
            // dismissing it clears webViewUrl.
            Dialog(
                onDismissRequest = { webViewUrl = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // The factory runs when the view is created, so the page loads once per opening.
                // Setting a WebViewClient keeps link navigation inside this view instead of
                // handing it to another app, and JavaScript is enabled for the loaded page.
                AndroidView(factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        loadUrl(templateUrl)
                        webViewClient = WebViewClient()
                    }
                }, modifier = Modifier.fillMaxSize().padding(top = 32.dp))
            }
        }
    }
}
