/*
 * Drives the Mine tab and its settings pages with every callback bound to the view model. The
 * flows covered are privacy consent, guest mode, member sign-in by code and by password, vehicle
 * choice, nickname, gender and devices, password and phone changes, account deactivation, guest
 * data migration, feedback threads, theme, service address and the policy pages. Verification
 * codes never appear on screen, so stderr is copied into serverLog and codeSentTo reads each code
 * from there. The 800 dp height qualifier gives the pages room, and pageList targets the scroll
 * list of the settings page on top.
 */
package com.elnedex.ridediary.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.theme.AppThemeMode
import com.elnedex.ridediary.ui.theme.AppThemePrefs
import com.elnedex.ridediary.ui.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class MineScreenTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    // The replacement server logs every code it sends on stderr; the screen never shows it, so the test reads it there.
    private val realErr = System.err
    /**
     * Runs when the test instance is created, so every later stderr write goes both to the real
     * stream and to the buffer. Autoflush is on, which pushes printed lines through at once.
     */
    private val serverLog = java.io.ByteArrayOutputStream().also { log ->
        System.setErr(java.io.PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) { realErr.write(b); log.write(b) }
        }, true))
    }

    /**
     * Restoring after each test stops the next instance from wrapping this tee inside its own and
     * duplicating output.
     */
    @After
    fun restoreErr() = System.setErr(realErr)

    /**
     * Waits until the server has logged a code for this phone and purpose, then takes the six
     * characters after the last such prefix. A newer code for the same pair therefore wins; for
     * example, a line ending "(login): 123456" yields 123456.
     */
    private fun codeSentTo(phone: String, purpose: String): String {
        val line = "verification code for $phone ($purpose): "
        waitUntil("code for $purpose") { serverLog.toString().contains(line) }
        return serverLog.toString().substringAfterLast(line).take(6)
    }

    /**
     * Matches a text node whose entire text is digits followed by s, such as 59s. The match uses
     * matches(), so extra text around the count does not match.
     */
    private val countdown = SemanticsMatcher("a countdown like 59s") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+s").matches(it.text) }
    }

    // The view model starts (and opens its guest session) before the screen is composed, as in the app.
    private fun showMine() = vm.let { compose.setContent {
        val uiState by vm.uiState.collectAsState()
        MineScreen(
            uiState = uiState,
            onBaseUrlChanged = vm::updateBaseUrl,
            onSignOutGuestSession = vm::signOutGuestSession,
            onRequestGuestMode = vm::startGuestMode,
            onRegisterMember = vm::registerMember,
            onLoginMember = vm::loginMember,
            onRequestMemberVerificationCode = vm::requestMemberVerificationCode,
            onLoginMemberWithVerificationCode = vm::loginMemberWithVerificationCode,
            onRequestMemberPasswordResetCode = vm::requestMemberPasswordResetCode,
            onResetMemberPassword = vm::resetMemberPassword,
            onRefreshMemberDevices = vm::refreshMemberDevices,
            onRevokeMemberDevice = vm::revokeMemberDevice,
            onRequestDeactivateAccountCode = vm::requestDeactivateAccountCode,
            onDeactivateMemberAccount = { phone, code -> vm.deactivateMemberAccount(phone, code.orEmpty()) },
            onConfirmGuestDataMigration = vm::confirmGuestDataMigration,
            onSkipGuestDataMigration = vm::skipGuestDataMigration,
            onReopenGuestDataMigration = vm::reopenGuestDataMigrationPrompt,
            onUpdateRiderGender = vm::updateRiderGender,
            onChangePhoneNumber = vm::changePhoneNumber,
            onUpdateDisplayName = vm::updateDisplayName,
            onUpdateDefaultVehicle = { model, plate, note -> vm.updateDefaultVehicle(model, plate.orEmpty(), note.orEmpty()) },
            onRefreshCloudTracks = vm::refreshCloudTracks,
            onSyncCloudTrack = vm::syncCloudTrackToLocal,
            onSubmitBugFeedback = vm::submitBugFeedback,
            onFetchBugFeedback = vm::fetchBugFeedback,
            onReplyBugFeedback = vm::replyToBugFeedback,
            onRequestChangePhoneCode = vm::requestChangePhoneVerificationCode,
            onChangePassword = { old, code, new -> vm.changePassword(old.ifEmpty { null }, code, new) },
            onRequestChangePasswordCode = vm::requestChangePasswordVerificationCode,
            onDismissPasswordHint = vm::dismissPasswordHint,
        )
    } }

    @Test
    fun privacyConsentAgreeAndDecline() {
        var agreed = 0
        var declined = 0
        compose.setContent { PrivacyConsentScreen(onAgree = { agreed++ }, onDisagree = { declined++ }) }
        compose.onNodeWithText("同意并继续").performClick()
        // Robolectric's default screen is shorter than the centred page, so this button lies below its edge.
        compose.onNodeWithText("不同意并退出").performSemanticsAction(SemanticsActions.OnClick)
        // Each button fired its callback exactly once, and the second click works because the
        // semantics action skips hit-testing below the screen edge.
        assertEquals(1 to 1, agreed to declined)
    }

    @Test
    fun guestModeCodeLoginWithCountdownPasswordResetAndPasswordLogin() {
        showMine()
        // Before sign-in the label appears twice; the node at index 1 is the one clicked later to
        // enter guest mode.
        compose.onAllNodesWithText("游客模式").assertCountEquals(2)
        // Code login; an unknown number becomes a new member.
        compose.onNodeWithText("登录 / 注册").performClick()
        // Fields are found by label text plus a set-text action, which skips any plain text
        // carrying the same label.
        compose.onNode(hasSetTextAction() and hasText("手机号")).performTextInput("13911110001")
        compose.onNodeWithText("获取验证码").performClick()
        val code = codeSentTo("13911110001", "login")
        // The button counts down instead of offering another code.
        compose.onNode(countdown).assertExists()
        // While the countdown runs, the code button's label is gone, so no second code can be
        // requested.
        compose.onNodeWithText("获取验证码").assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextInput(code)
        // The agreement box is found by its unticked content description and ticked before
        // submitting.
        compose.onNodeWithContentDescription("未同意").performClick()
        // The label shows on the entry and on the form's submit button; index 1 is the submit
        // button.
        compose.onAllNodesWithText("登录 / 注册")[1].performClick()
        waitUntil("member") { state.currentSessionRole == "member" }
        // A member without a password is told so once.
        compose.onNodeWithText("未设置密码").assertExists()
        compose.onNodeWithText("暂不").performClick()
        // The member badge confirms that the screen recomposed with the member session.
        compose.onNodeWithText("正式会员", substring = true).assertExists()

        // Sign out, then guest mode again.
        compose.onNodeWithText("退出登录").performClick()
        waitUntil("signed out") { state.currentSessionRole == null }
        // As counted at the start, the guest-mode label appears twice after sign-out, and the node
        // at index 1 is clicked.
        compose.onAllNodesWithText("游客模式")[1].performClick()
        waitUntil("guest") { state.currentSessionRole == "guest" }

        // Forgotten password: reset it by code, then sign in with it.
        compose.onNodeWithText("登录 / 注册").performClick()
        compose.onNodeWithText("密码登录").performClick()
        compose.onNode(hasSetTextAction() and hasText("手机号")).performTextInput("13911110001")
        compose.onNodeWithText("忘记密码？").performClick()
        compose.onNodeWithText("获取验证码").performClick()
        // The purpose in the log line keeps the reset code apart from the earlier login code for
        // the same phone.
        val resetCode = codeSentTo("13911110001", "resetPassword")
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextInput(resetCode)
        compose.onNode(hasSetTextAction() and hasText("新密码")).performTextInput("secret22")
        // Several nodes read the reset label, and the last one is clicked to submit the reset.
        compose.onAllNodesWithText("重置密码").onLast().performClick()
        waitUntil("password reset") { state.verificationCodeMessage == "密码已重置，请使用新密码登录" }
        // The agreement box stays ticked while the screen lives.
        compose.onNodeWithText("登录").performClick()
        waitUntil("member by password") { state.currentSessionRole == "member" }
        // The phone number in state shows that the session belongs to the member whose password
        // was just reset.
        assertEquals("13911110001", state.currentPhoneNumber)
    }

    @Test
    fun vehicleBrandModelCustomModelAndDefaultVehicleWithPlateAndNote() {
        showMine()
        compose.onNodeWithText("车辆信息").performClick()
        // The brand field is the first field labelled 品牌; the add-a-model card's field has the same label.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("请先选择品牌") == 1 }
        compose.onAllNodesWithText("品牌")[0].performClick()
        compose.onNodeWithText("雅马哈").assertExists()
        compose.onNodeWithText("本田").performClick()
        // Once a brand is chosen, exactly one node carries the model label, and it is clicked to
        // open that brand's model list.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("车型") == 1 }
        compose.onNodeWithText("车型").performClick()
        compose.onNodeWithText("CM300").assertExists()
        compose.onNodeWithText("CB400F").performClick()
        // Picking CB400F shows its type and displacement line, proving the chosen model is loaded.
        compose.onNodeWithText("摩托车 · 399cc").assertExists()

        // A model missing from the list is added under the chosen brand and becomes the selection.
        pageList().performScrollToNode(hasText("找不到车型？自己添加"))
        // This is the only editable field labelled with the brand label, so the typed model name
        // goes to the add-a-model card and not to the brand picker.
        compose.onNode(hasSetTextAction() and hasText("品牌")).performTextInput("NX400")
        compose.onNodeWithText("确定").performClick()
        pageList().performScrollToNode(hasText("选择车型"))
        // The new model becomes the selection when exactly one node carries both the model label
        // and its name.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("车型") and hasText("NX400")).fetchSemanticsNodes().size == 1 }

        pageList().performScrollToNode(hasText("保存车辆信息"))
        // The plate and note fields sit at the end of the page, so the list is scrolled to the
        // save button before they are filled.
        compose.onNode(hasSetTextAction() and hasText("车牌")).performTextInput("浙A12345")
        compose.onNode(hasSetTextAction() and hasText("备注")).performTextInput("通勤")
        compose.onNodeWithText("保存车辆信息").performClick()
        waitUntil("default vehicle") { state.currentDefaultVehicle != null }
        val vehicle = state.currentDefaultVehicle!!
        // All four parts come back from the view model's default vehicle, including the model
        // added by hand.
        assertEquals(listOf("本田", "NX400", "浙A12345", "通勤"), listOf(vehicle.brandName, vehicle.modelName, vehicle.plate, vehicle.note))
        pageList().performScrollToNode(hasText("当前默认车辆"))
        // The page summary shows the saved brand and model together.
        compose.onNodeWithText("本田 NX400").assertExists()
    }

    @Test
    fun nicknameGenderAndDevicesListWithRevoke() {
        // The same member is signed in on another device first, with a password (so no password hint shows).
        seedRider("13922220001", emptyList())
        loginMember("13922220001")
        showMine()
        compose.onNodeWithText("账号与安全").performClick()
        compose.onNodeWithText("用户昵称").performClick()
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextInput("老张")
        compose.onNodeWithText("保存").performClick()
        // The field is cleared before typing, so the saved name is exactly the new text and the
        // wait checks that value.
        waitUntil("nickname") { state.currentDisplayName == "老张" }
        compose.onNodeWithText("老张").assertExists()

        compose.onNodeWithText("人员属性").performClick()
        compose.onNodeWithText("女骑").performClick()
        // Choosing an option saves it at once, with no save button, and the page shows the chosen
        // value.
        waitUntil("gender") { state.currentRiderGender == "女骑" }
        compose.onNodeWithText("女骑").assertExists()

        pageList().performScrollToNode(hasText("云服务已登录设备"))
        compose.onNodeWithText("云服务已登录设备").performClick()
        // The device list is ready when exactly one revoke button shows, for the other device;
        // this device is marked current and has none.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("下线") == 1 }
        compose.onNodeWithText("当前设备").assertExists()
        compose.onNodeWithText("下线").performClick()
        // Revoking the other device leaves only this one in memberDevices.
        waitUntil("other device revoked") { state.memberDevices.size == 1 }
        compose.onNodeWithText("下线").assertDoesNotExist()
        compose.onNodeWithText("关闭").performClick()
        // After the dialog closes, the page summary counts one device.
        compose.onNodeWithText("1 个设备").assertExists()
    }

    @Test
    fun changePasswordChangePhoneAndDeactivateInTwoSteps() {
        loginMember("13922220003")
        showMine()
        // The member signed in here has no password, so the hint is dismissed before the page
        // opens.
        compose.onNodeWithText("暂不").performClick()
        compose.onNodeWithText("账号与安全").performClick()

        // No password yet: it is set with a code sent to the bound phone.
        pageList().performScrollToNode(hasText("设置密码"))
        // Several nodes read the set-password label, and the last one is clicked to open that
        // form.
        compose.onAllNodesWithText("设置密码").onLast().performClick()
        compose.onNodeWithText("获取验证码").performClick()
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextInput(codeSentTo("13922220003", "changePassword"))
        compose.onNode(hasSetTextAction() and hasText("新密码")).performTextInput("secret22")
        compose.onNode(hasSetTextAction() and hasText("确认新密码")).performTextInput("secret22")
        pageList().performScrollToNode(hasText("确认修改"))
        compose.onNodeWithText("确认修改").performClick()
        waitUntil("password set") { state.currentHasPassword }
        assertEquals("密码设置成功，下次可使用密码登录", state.verificationCodeMessage)
        // With a password set, the old password stands in for the code.
        val member = server.auth.users.values.single { it.phone == "13922220003" }
        val firstHash = member.passwordHash
        compose.onNode(hasSetTextAction() and hasText("旧密码")).performTextInput("secret22")
        // Clearing the code leaves the old password as the only proof of identity for this change.
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("新密码")).performTextReplacement("secret33")
        compose.onNode(hasSetTextAction() and hasText("确认新密码")).performTextReplacement("secret33")
        pageList().performScrollToNode(hasText("确认修改"))
        compose.onNodeWithText("确认修改").performClick()
        waitUntil("password changed") { member.passwordHash != firstHash }

        // The phone change verifies the bound number, then the new one.
        pageList().performScrollToNode(hasText("先验证当前手机号，再绑定新手机号。"))
        compose.onNode(hasText("更换手机号") and hasClickAction()).performClick()
        // Index 0 is the current phone's send button. After the click it counts down, so the plain
        // text match below finds only the new number's send button.
        compose.onAllNodesWithText("发送验证码")[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("当前手机号验证码")).performTextInput(codeSentTo("13922220003", "changePhone"))
        pageList().performScrollToNode(hasText("提交更换"))
        compose.onNode(hasSetTextAction() and hasText("新手机号码")).performTextInput("13922220004")
        compose.onNodeWithText("发送验证码").performClick()
        compose.onNode(hasSetTextAction() and hasText("新手机号验证码")).performTextInput(codeSentTo("13922220004", "changePhone"))
        pageList().performScrollToNode(hasText("提交更换"))
        compose.onNodeWithText("提交更换").performClick()
        // Waiting on either outcome lets a server rejection fail on the assertion below rather
        // than time out.
        waitUntil("phone changed") { state.currentPhoneNumber == "13922220004" || state.errorMessage != null }
        assertEquals(null, state.errorMessage)

        // Deactivation: the form with the bound number and its code, then a confirmation step.
        pageList().performScrollToNode(hasText("注销账号"))
        compose.onNodeWithText("注销账号").performClick()
        // The deactivation form is prefilled with the newly bound number.
        compose.onNode(hasText("手机号") and hasText("13922220004")).assertExists()
        // The password form behind the dialog has the same two fields; the dialog's come last.
        compose.onAllNodesWithText("获取验证码").onLast().performClick()
        // The code field sits in the dialog, which was composed after the form behind it, so the
        // last match is the dialog's.
        compose.onAllNodes(hasSetTextAction() and hasText("验证码")).onLast().performTextInput(codeSentTo("13922220004", "deactivateAccount"))
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("确认注销账号").assertExists()
        compose.onNodeWithText("返回").performClick()
        // Going back from the confirmation step leaves the form filled in, so next leads straight
        // back to the final button.
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("确认注销").performClick()
        // Deactivation ends the session, leaving no role.
        waitUntil("deactivated") { state.currentSessionRole == null }
        assertEquals(null, state.errorMessage)
    }

    @Test
    fun guestDataMigrationPromptThenBugFeedbackSubmitListAndReply() {
        // A ride saved before the member login belongs to the guest, and it triggers the migration
        // prompt once the member is signed in.
        saveRides(ride("guest-ride"))
        waitUntil("rides loaded") { state.localTracks.any { it.id == "guest-ride" } }
        loginMember("13933330001")
        showMine()
        compose.onNodeWithText("检测到游客模式下有未上传的路线，是否迁移到当前会员账号？").assertExists()
        compose.onNodeWithText("迁移").performClick()
        // After migration, the entry for reopening the prompt is no longer offered.
        waitUntil("migrated") { !state.hasAvailableGuestDataMigration }
        compose.onNodeWithText("迁移游客数据").assertDoesNotExist()
        compose.onNodeWithText("暂不").performClick()

        compose.onNodeWithText("问题反馈").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("地图偶尔空白")
        compose.onAllNodesWithText("提交反馈").onLast().performClick()
        // Submitting only sets a message, so the list is fetched explicitly before a reply can
        // target the thread.
        waitUntil("submitted") { state.bugFeedbackMessage == "反馈已提交" }
        // The page offers a reply box only under a thread that has a reply; the first one comes from another device.
        vm.fetchBugFeedback()
        waitUntil("listed") { state.bugFeedbackList?.size == 1 }
        // The first reply is added through the view model, so the thread has a reply before the
        // page is reopened, and the reply box needs that.
        vm.replyToBugFeedback(state.bugFeedbackList!!.single().id, "补充：重启后恢复")
        waitUntil("first reply") { state.bugFeedbackList?.single()?.replies?.size == 1 }
        // The history is read each time the page opens.
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("问题反馈").performClick()
        compose.onNodeWithText("反馈记录").performClick()
        // Reopening the history reloads it, and the thread is clicked once its text shows exactly
        // once.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("地图偶尔空白") == 1 }
        compose.onNodeWithText("地图偶尔空白").performClick()
        compose.onNodeWithText("补充：重启后恢复").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("今天又出现了")
        compose.onNodeWithText("发送").performClick()
        // The reply sent from the page becomes the thread's second reply and is shown under it.
        waitUntil("reply listed") { state.bugFeedbackList?.single()?.replies?.size == 2 }
        compose.onNodeWithText("今天又出现了").assertExists()
    }

    @Test
    fun themeModeServiceAddressWithWarningAndTermsAndPrivacyPages() {
        showMine()
        compose.onNodeWithText("风格外观", substring = true).performClick()
        compose.onNodeWithText("深色").performClick()
        // The theme choice is written straight to AppThemePrefs, so it is checked there rather
        // than through view model state.
        assertEquals(AppThemeMode.DARK, AppThemePrefs.mode.value)
        compose.onNodeWithText("关闭").performClick()

        // Plain HTTP to a host off this machine is flagged while typing; a local address is not.
        compose.onNodeWithText("服务地址").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("http://203.0.113.9:8080")
        compose.onNodeWithText("非本地地址建议使用 HTTPS，保存时 http:// 将被拒绝").assertExists()
        // The test server's own address is local, so the warning clears even though it uses plain
        // HTTP.
        compose.onNode(hasSetTextAction()).performTextReplacement("${server.baseUrl}/v1")
        compose.onNodeWithText("非本地地址建议使用 HTTPS，保存时 http:// 将被拒绝").assertDoesNotExist()
        compose.onNodeWithText("保存").performClick()
        // The saved address has to reach apiBaseUrl in state before the dialog is closed.
        waitUntil("address saved") { state.apiBaseUrl == "${server.baseUrl}/v1" }
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithText("隐私政策").performClick()
        // The policy page opens a dialog that hosts a WebView, and shownWebPage reads the loaded
        // address from that view's shadow.
        assertEquals("https://www.ridediary.example/motuo/privacy.html", shownWebPage())
        // Back closes the page dialog, leaving the Mine list to scroll to the terms entry.
        Espresso.pressBack()
        // Index 0 is the Mine list, which holds the terms entry.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("服务条款"))
        compose.onNodeWithText("服务条款").performClick()
        assertEquals("https://www.app-site.example/motuo/terms.html", shownWebPage())
    }

    /** The address the open page dialog's WebView loaded (Robolectric's WebView records it instead of loading). */
    private fun shownWebPage(): String? {
        compose.waitForIdle()
        // WindowManagerGlobal is a hidden platform class, so it is reached through reflection. Its
        // mViews field lists every attached root view, including dialog windows that compose
        // semantics do not expose.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // A depth-first search that returns the first WebView found under the view, or null.
        fun find(view: View?): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The first root containing a WebView wins. The result is null if none is attached.
        return roots.firstNotNullOfOrNull { find(it as View) }?.let { shadowOf(it).lastLoadedUrl }
    }

    /** The list of the settings page open over the Mine screen (composed after the Mine list). */
    private fun pageList() = compose.onAllNodes(hasScrollToNodeAction()).onLast()
}
