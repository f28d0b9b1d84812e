/*
 * Drives the account jobs of the view model through VmJobsTest, which supplies vm, its state, a
 * stub server and helpers to log in, save rides and wait. Jobs finish asynchronously, so tests
 * call a vm method and then wait until the state shows the outcome. The flows covered are guest
 * start, code login and sign-out, moving guest rides into a new member account, bug feedback and
 * changing the server address.
 */
package com.elnedex.ridediary.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : VmJobsTest() {

    @Test
    fun startsGuestModeThenCodeLoginAndSignOut() {
        // The view model starts in guest mode, with no login.
        assertEquals("guest", state.currentSessionRole)
        val guestId = state.currentGuestUserId
        assertNotNull(guestId)
        vm.requestMemberVerificationCode("13900000001")
        waitUntil("code sent") { state.verificationCodeMessage == "验证码已发送" }
        // The cooldown is keyed by purpose and phone, here "login:" followed by the number.
        assertTrue(state.verificationCooldowns.getValue("login:13900000001") > 0)
        loginMember("13900000002")
        // Logging in replaces the guest user with the member.
        assertTrue(state.currentGuestUserId != guestId)
        assertEquals("13900000002", state.currentPhoneNumber)
        vm.updateSignature("周末见")
        waitUntil("signature saved") { state.currentSignature == "周末见" }
        vm.signOutGuestSession()
        assertNull(state.currentSessionRole)
        assertNull(state.currentSignature)
        assertNull(state.currentGuestUserId)
        // Sign-out also drops the stored session, not just the on-screen state.
        assertNull(vm.apiClient.loadValidGuestSession())
    }

    @Test
    fun guestDataMigrationConfirmUploadsTheGuestRideAndSkipCanBeReopened() {
        saveRides(ride("guest-ride"))
        waitUntil("rides loaded") { state.localTracks.any { it.id == "guest-ride" } }
        loginMember("13900000003")
        // Logging in while a local guest ride exists raises the migration prompt.
        assertTrue(state.hasPendingGuestDataMigration)
        vm.skipGuestDataMigration()
        assertFalse(state.hasPendingGuestDataMigration)
        // Skipping only hides the prompt; the migration stays available and can be reopened.
        assertTrue(state.hasAvailableGuestDataMigration)
        vm.reopenGuestDataMigrationPrompt()
        assertTrue(state.hasPendingGuestDataMigration)
        vm.confirmGuestDataMigration()
        // The migration is done once it is no longer available.
        waitUntil("migrated") { !state.hasAvailableGuestDataMigration }
        assertFalse(state.hasPendingGuestDataMigration)
        assertNull(state.errorMessage)
        // The pending guest ride went up to the member's cloud before the migration.
        assertEquals(5, stored("guest-ride")!!.uploadedPointCount)
        waitUntil("cloud list") { state.cloudTracks.any { it.id == "guest-ride" } }
    }

    @Test
    fun bugFeedbackSubmitListAndReply() {
        loginMember("13900000004")
        vm.submitBugFeedback("地图偶尔空白")
        waitUntil("submitted") { state.bugFeedbackMessage == "反馈已提交" }
        vm.fetchBugFeedback()
        waitUntil("listed") { state.bugFeedbackList?.size == 1 }
        val item = state.bugFeedbackList!!.single()
        assertEquals("地图偶尔空白", item.description)
        vm.replyToBugFeedback(item.id, "补充：重启后恢复")
        waitUntil("reply listed") { state.bugFeedbackList?.single()?.replies?.size == 1 }
        // Once the reply appears in the list, no reply is still marked as sending.
        assertTrue(state.replySendingFeedbackIds.isEmpty())
    }

    @Test
    fun baseUrlTakesHttpAddressesAndRefusesMalformedOnes() {
        vm.updateBaseUrl("ftp://127.0.0.1/")
        // A non-http scheme is refused with the scheme message before any format check.
        assertEquals("请输入完整的服务地址（需包含 http:// 或 https://）", state.errorMessage)
        vm.updateBaseUrl("http://127.0.0.1:8080/api path")
        // A space in the path fails URL parsing.
        assertEquals("服务地址格式不正确，请检查后重新输入", state.errorMessage)
        // Both refusals leave the previous address in place.
        assertEquals(server.baseUrl, state.apiBaseUrl)
        vm.updateBaseUrl("  ${server.baseUrl}/v1/ ")
        // Input is trimmed and the trailing slash dropped, so "  base/v1/ " becomes base/v1.
        waitUntil("address taken") { state.apiBaseUrl == "${server.baseUrl}/v1" }
        assertEquals("${server.baseUrl}/v1", vm.apiClient.baseUrl)
        assertNull(state.apiBaseURLWarning)
    }
}
