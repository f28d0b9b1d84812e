/*
 * Builds the shared Compose pieces of the Mine settings pages and the full-screen detail page that
 * hosts them. AppCard, GroupTitle, TextButton and OptionRowDialog supply the common card, caption,
 * button and tappable row. The password and phone rows wrap AccountSecurity content and adapt the
 * order of their callbacks' arguments. Card bodies are top-level lambda values or vals in
 * MineScreenSingletons, built once and reused. SettingsDetailPageDialog lays out a title card, the
 * page's own cards, its content sections and its tips, in that order. Edits leave through
 * callbacks or the caller's MutableState, except the theme, which it writes to AppThemePrefs
 * directly.
 */
package com.elnedex.ridediary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.AppThemeMode
import com.elnedex.ridediary.ui.theme.AppThemePrefs
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

// Shared pieces of the Mine settings pages (account, settings detail) and the card bodies the
// Mine cards name.

/** Horizontal inset of the cards on the full-screen settings pages. */
internal val BASE_PAGE_HORIZONTAL_GAP: Dp = 4.dp

/** Rounded surface card of the settings pages; the content is laid out in a column. */
@Composable
internal fun AppCard(
    cornerRadius: Dp = 12.dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first and fillMaxWidth is always added after it, so a card
    // always spans the width offered to it; the container color is fixed to appSurface.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        // Content runs in a Column with 8dp padding, so any body that adds its own padding stacks
        // on top of it; the battery note's 14dp gives 22dp from the card edge.
        Column(modifier = Modifier.padding(8.dp), content = content)
    }
}

/** Small caption above a group of cards. */
@Composable
internal fun GroupTitle(text: String) {
    // The horizontal padding is 4dp + 8dp = 12dp, the page gap plus AppCard's inner padding, so
    // the caption lines up with the text inside the cards below it.
    Text(
        text,
        color = appTextSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = BASE_PAGE_HORIZONTAL_GAP + 8.dp, vertical = 2.dp),
    )
}

/** A text-only button. */
@Composable
internal fun TextButton(text: String, onClick: () -> Unit) {
    // The fully qualified name is needed because an unqualified TextButton here would resolve to
    // this function and call itself without end.
    androidx.compose.material3.TextButton(onClick = onClick) { Text(text, color = appAccentCyan) }
}

/**
 * A settings row: title (with an optional subtitle) and the current value. With options, a tap
 * opens a dialog listing them and the chosen one goes to onSelect; otherwise a tap calls onClick.
 */
@Composable
internal fun OptionRowDialog(
    title: String,
    value: String,
    onClick: () -> Unit = {},
    subtitle: String? = null,
    titleColor: Color = Color.Unspecified,
    options: List<String> = emptyList(),
    onSelect: (String) -> Unit = {},
) {
    // rememberSaveable keeps the dialog open across activity recreation; the flag belongs to each
    // row, so every row has its own dialog.
    var showsOptions by rememberSaveable { mutableStateOf(false) }
    // The whole row is the tap target. With an empty options list the tap goes to onClick and the
    // dialog never opens; with options, onClick is ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { if (options.isEmpty()) onClick() else showsOptions = true }
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Color.Unspecified, the default, falls back to appTextPrimary through takeOrElse; any
            // color that is set is used as given.
            Text(title, color = titleColor.takeOrElse { appTextPrimary }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, color = appTextSecondary, fontSize = 12.sp)
        }
        Text(value, color = appTextSecondary, fontSize = 13.sp)
    }
    // AlertDialog requires a confirmButton; the empty one leaves Cancel as the only button, so
    // tapping an option is what commits the choice.
    if (showsOptions) {
        AlertDialog(
            onDismissRequest = { showsOptions = false },
            confirmButton = {},
            dismissButton = { TextButton(text = "取消", onClick = { showsOptions = false }) },
            title = { Text(title) },
            text = {
                Column {
                    options.forEach { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Closing before onSelect runs means a selection always
                                    // dismisses the dialog, whatever the callback does to value.
                                    showsOptions = false
                                    onSelect(option)
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Selection is plain string equality with value. If value is not among
                            // the options no radio is marked, and duplicate options are marked
                            // together. onClick = null leaves the tap to the row.
                            RadioButton(selected = option == value, onClick = null)
                            Text(option, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            containerColor = appSurface,
        )
    }
}

/** Change-phone row: the form of [AccountSecurityPhoneContent], opened and closed in place. */
@Composable
internal fun ColumnScope.PhoneChangeRow(
    currentPhone: String,
    loginState: RideDiaryUiState,
    onSendCode: (String, String, String, String) -> Unit,
    onVerifyCode: (String) -> Unit,
) {
    // The form's open flag is created here, starts false and is saved across recreation; it goes
    // to AccountSecurityPhoneContent together with the unchanged callbacks.
    val showsPhoneChange = rememberSaveable { mutableStateOf(false) }
    AccountSecurityPhoneContent(currentPhone, loginState, showsPhoneChange, onSendCode, onVerifyCode)
}

/**
 * Password row: the set/change-password form of [AccountSecurityCardContent]. onConfirm gets the
 * old password ("" when none was typed), the code and the new password.
 */
@Composable
internal fun ColumnScope.PhoneConfirmRow(
    loginState: RideDiaryUiState,
    onConfirm: (String, String, String) -> Unit,
    onResendCode: () -> Unit,
) {
    val showsChangePassword = rememberSaveable { mutableStateOf(false) }
    // AccountSecurityCardContent returns the content rather than drawing it; this row passes its
    // own saveable flag as the expansion state.
    val content = AccountSecurityCardContent(
        loginState,
        showsChangePassword,
        { oldPassword, code, newPassword -> onConfirm(oldPassword.orEmpty(), code, newPassword) },
        onResendCode,
    )
    // Inside with, invoke runs that content with this function's ColumnScope as its receiver;
    // invoke needs that scope, so these rows can only be called inside a column.
    with(content) { invoke() }
}

/** Body of [AccountSecurityPasswordCard]: the password form, expanded by the caller's flag. */
@Composable
internal fun ColumnScope.AccountSecurityPasswordCardContent(
    uiState: RideDiaryUiState,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onChangePassword: (currentPassword: String, newPassword: String, code: String) -> Unit,
    onRequestChangePasswordCode: () -> Unit,
) {
    // CallbackState wraps the caller's flag and change callback where PhoneConfirmRow passes a
    // saved state, so here the caller owns and stores the expansion. The lambda also reorders the
    // arguments to fit onChangePassword: ("old", "123456", "new") from the form arrives as ("old",
    // "new", "123456"), and a null old password arrives as "".
    val content = AccountSecurityCardContent(
        uiState,
        CallbackState(expanded, onExpandedChange),
        { oldPassword, code, newPassword -> onChangePassword(oldPassword.orEmpty(), newPassword, code) },
        onRequestChangePasswordCode,
    )
    with(content) { invoke() }
}

@Composable
internal fun RowScope.ChangePasswordButtonLabel(uiState: RideDiaryUiState) {
    // The label follows currentHasPassword: with a password the button reads as change, without
    // one as set.
    Text(if (uiState.currentHasPassword) "修改密码" else "设置密码")
}

@Composable
internal fun RowScope.CooldownButtonLabel(cooldown: Int) {
    // Any positive cooldown shows the remaining seconds, so 42 gives "42s"; zero or a negative
    // value shows the request-code label.
    Text(if (cooldown > 0) "${cooldown}s" else "获取验证码", fontSize = 12.sp)
}

@Composable
private fun SettingsCardBody(title: String, text: String) {
    // Shared layout of the card bodies below: 14dp padding, then a bold 14 sp title and a 12 sp
    // secondary line, 6dp apart.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Text(text, color = appTextSecondary, fontSize = 12.sp)
    }
}

/** Body of the About & Help card. */
internal val aboutHelpContent: @Composable ColumnScope.() -> Unit = {
    SettingsCardBody(SettingsPage.AboutHelp.pageTitle(), "产品信息、联系方式与常见问题。")
}

/** Body of the bug-feedback card. */
internal val bugFeedbackContent: @Composable ColumnScope.() -> Unit = {
    SettingsCardBody(SettingsPage.BugFeedback.pageTitle(), "提交问题反馈，查看处理进度和回复。")
}

/** Label of the copy-WeChat-id button. */
internal val copyWeChatButtonContent: @Composable RowScope.() -> Unit = {
    Text("复制微信号", color = appAccentCyan, fontSize = 12.sp)
}

/**
 * The singleton labels and card bodies of the Mine screen's cards, read as
 * ComposableSingletons.MineScreenKt.lambda_N. (A nested object would take the JVM name the Compose
 * compiler gives MineScreen.kt's own singletons, so MineScreenKt is a property.)
 */
internal object ComposableSingletons {
    /**
     * The property holds the object itself, so ComposableSingletons.MineScreenKt.lambda_8 and
     * MineScreenSingletons.lambda_8 are the same value.
     */
    val MineScreenKt = MineScreenSingletons
}

/**
 * Each val is created once, when the object is first used, so callers get the same lambda instance
 * on every recomposition.
 */
internal object MineScreenSingletons {
    /** Label of the guest card's login button. */
    val lambda_7: @Composable RowScope.() -> Unit = { Text("登录 / 注册", fontSize = 14.sp) }

    /** Body of the account settings card. */
    val lambda_8: @Composable ColumnScope.() -> Unit = {
        SettingsCardBody(SettingsPage.AccountSettings.pageTitle(), "昵称、人员属性、手机号、密码、登录设备与注销。")
    }

    /** Body of the appearance card. */
    val lambda_9: @Composable ColumnScope.() -> Unit = {
        SettingsCardBody(SettingsPage.Appearance.pageTitle(), "浅色、深色或跟随系统。")
    }

    /** Body of the vehicle info card. */
    val lambda_10: @Composable ColumnScope.() -> Unit = {
        SettingsCardBody(SettingsPage.VehicleInfo.pageTitle(), "设置默认车辆、车牌和备注。")
    }
}

/**
 * Full-screen page for the settings pages without a dialog of their own: its title, the page's
 * own cards (permission guide, theme mode, service address), its content sections and tips.
 * The service-address page edits baseUrlDraft; saving hands the text to onBaseUrlChanged.
 */
@Composable
fun SettingsDetailPageDialog(
    page: SettingsPage,
    onDismiss: () -> Unit,
    baseUrlDraft: MutableState<String>? = null,
    baseUrlWarning: String? = null,
    onBaseUrlChanged: (String) -> Unit = {},
) {
    // The context is read here because the clickable lambda below is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    // The Box fills the screen with appBackground, so the page is drawn as an opaque full-screen
    // layer.
    Box(modifier = Modifier.fillMaxSize().background(appBackground)) {
        // While this page is composed, the system back gesture calls onDismiss, just like the
        // close button.
        BackHandler(onBack = onDismiss)
        // Items are added in a fixed order: the title card, the page-specific cards, the content
        // sections, then the tips. A page with no sections or tips shows only the first two
        // groups.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                AppCard {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            page.pageTitle(),
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            color = appTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        TextButton(text = "关闭", onClick = onDismiss)
                    }
                }
            }
            // The permission card is placed without an AppCard around it, while the battery note
            // is wrapped in one, since its Content only draws a padded column.
            if (page == SettingsPage.RecordPermissionGuide) {
                item { with(MineSystemPermissionCard) { Content() } }
                item {
                    AppCard { with(MineBatteryNoteCard) { Content() } }
                }
            }
            if (page == SettingsPage.Appearance) {
                item {
                    AppCard {
                        // There is one row per AppThemeMode entry. A tap saves the mode through
                        // AppThemePrefs with the context, and the marked radio is read back from
                        // AppThemePrefs.mode.value rather than kept here.
                        AppThemeMode.entries.forEach { mode ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { AppThemePrefs.setMode(context, mode) }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = AppThemePrefs.mode.value == mode, onClick = null)
                                Text(mode.label, color = appTextPrimary, modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                }
            }
            // The address editor appears only when the caller passes a draft state; with
            // baseUrlDraft null the ServiceAddress page has no field. Typing changes only the
            // draft, and the warning text is shown exactly as the caller gives it.
            if (page == SettingsPage.ServiceAddress && baseUrlDraft != null) {
                item {
                    AppCard {
                        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = baseUrlDraft.value,
                                onValueChange = { baseUrlDraft.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("服务地址") },
                                singleLine = true,
                            )
                            if (baseUrlWarning != null) {
                                Text(baseUrlWarning, color = appAccentWarning, fontSize = 12.sp)
                            }
                            // Saving hands the draft text unchanged to onBaseUrlChanged; the page
                            // does not close itself on save.
                            Button(
                                onClick = { onBaseUrlChanged(baseUrlDraft.value) },
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                            ) { Text("保存") }
                        }
                    }
                }
            }
            // Each section becomes one card: its title, then each item destructured as (label,
            // text) into a bold label over secondary text.
            page.contentSections().forEach { section ->
                item {
                    AppCard {
                        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(section.title, color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            section.items.forEach { (label, text) ->
                                Column {
                                    Text(label, color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text(text, color = appTextSecondary, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
            // Tips are plain text items without a card, inset 8dp inside the list's 12dp padding.
            page.actionTips().forEach { tip ->
                item { Text(tip, color = appTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp)) }
            }
        }
    }
}
