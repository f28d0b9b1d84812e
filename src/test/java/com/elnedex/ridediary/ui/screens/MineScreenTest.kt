package com.elnedex.ridediary.ui.screens

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineScreenTest : VmJobsTest() {
    // The manifest declares no host activity for bare composables; register one for the compose rule.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun showMine() = compose.setContent {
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
    }

    @Test
    fun privacyConsentAgreeAndDecline() {
        var agreed = 0
        var declined = 0
        compose.setContent { PrivacyConsentScreen(onAgree = { agreed++ }, onDisagree = { declined++ }) }
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("不同意并退出").performClick()
        assertEquals(1 to 1, agreed to declined)
    }
}
