/*
 * Exercises the account calls of RideDiaryApiClient against the stub server: guest sessions,
 * registration and password login, verification-code login and reset, device lists, profile edits
 * and error mapping. Each test runs the suspend calls inside runBlocking. The client keeps the
 * latest session it obtained, so every later call in a test acts as whoever logged in last.
 * Failures are caught as ApiException so the HTTP status or the server's message can be checked.
 */
package com.elnedex.ridediary.net

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthApiTest : StubBackendTest() {

    /**
     * Returns the ApiException the block throws, and reports through fail if none is thrown. fail
     * is a Java void method, so the trailing throw is what lets the function end without a return
     * value.
     */
    private suspend fun failure(block: suspend () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("no ApiException"); throw AssertionError()
    }

    @Test
    fun guestSessionIsCreatedStoredAndReused() = runBlocking<Unit> {
        val guest = client.ensureGuestSession()
        assertEquals("guest", guest.role)
        assertTrue(Instant.parse(guest.expiresAt).isAfter(Instant.now()))
        // The created session is persisted, so loading it straight back gives an equal object.
        assertEquals(guest, client.loadValidGuestSession())
        // Kept for a later data migration and read back, with no phone or signature.
        client.savePendingGuestDataMigrationSession(guest)
        assertEquals(guest, client.loadValidPendingGuestDataMigrationSession())
        // A second ensure call reuses the stored session instead of creating one, so the token is
        // unchanged.
        assertEquals(guest.accessToken, client.ensureGuestSession().accessToken)
    }

    @Test
    fun registerThenPasswordLogin() = runBlocking<Unit> {
        val registered = register("13800000001")
        assertEquals("member", registered.role)
        assertTrue(registered.hasPassword)
        // Registering the same phone twice is refused with 409.
        assertEquals(409, failure { register("13800000001") }.statusCode)
        val login = client.authenticateMember("13800000001", "secret1", false)
        assertEquals(registered.userId, login.userId)
        // Each login opens a new session for the same user.
        assertNotEquals(registered.sessionId, login.sessionId)
        assertEquals("手机号或密码错误", failure { client.authenticateMember("13800000001", "wrong12", false) }.message)
    }

    @Test
    fun verificationCodeLoginMakesAMemberAndTheCodeIsUsedUp() = runBlocking<Unit> {
        val code = client.requestMemberVerificationCode("13800000002")
        assertEquals(60, code.retryAfterSeconds)
        // Asking again within the 60-second retry window is refused with 429.
        assertEquals(429, failure { client.requestMemberVerificationCode("13800000002") }.statusCode)
        // debugCode is the code the stub server sends back in its reply, so the test can log in
        // without receiving a message.
        val session = client.loginMemberWithVerificationCode("13800000002", code.debugCode!!)
        assertEquals("member", session.role)
        assertFalse(session.hasPassword)
        // Despite its name, loadValidGuestSession returns the current stored session, which here
        // is the member's.
        assertEquals(session, client.loadValidGuestSession())
        // A code works only once; reusing it fails with the expired-code message.
        assertEquals("验证码错误或已过期", failure { client.loginMemberWithVerificationCode("13800000002", code.debugCode!!) }.message)
    }

    @Test
    fun passwordResetWithCode() = runBlocking<Unit> {
        register("13800000003")
        val code = client.requestMemberVerificationCode("13800000003", "resetPassword").debugCode!!
        // A wrong code is rejected with 400.
        assertEquals(400, failure { client.resetMemberPassword("13800000003", "000000", "newpass1") }.statusCode)
        client.resetMemberPassword("13800000003", code, "newpass1")
        assertEquals("member", client.authenticateMember("13800000003", "newpass1", false).role)
        // After the reset, the old password no longer logs in.
        failure { client.authenticateMember("13800000003", "secret1", false) }
    }

    @Test
    fun devicesListedAndOtherDeviceRevoked() = runBlocking<Unit> {
        val first = register("13800000004")
        val second = client.authenticateMember("13800000004", "secret1", false)
        val devices = client.listMemberDevices()
        assertEquals(setOf(first.sessionId, second.sessionId), devices.map { it.sessionId }.toSet())
        // The second login is the client's current session, so it is the one flagged as current.
        assertEquals(second.sessionId, devices.single { it.isCurrent }.sessionId)
        assertEquals("android", devices.first().clientPlatform)
        client.revokeMemberDevice(first.sessionId)
        // Revoking the first session leaves only the current one.
        assertEquals(listOf(second.sessionId), client.listMemberDevices().map { it.sessionId })
    }

    @Test
    fun profileUpdatesComeBackInTheStoredSession() = runBlocking<Unit> {
        register("13800000005")
        assertEquals("女骑", client.updateRiderGender("女骑").riderGender)
        assertEquals("山路小王", client.updateDisplayName("山路小王").displayName)
        assertEquals("周末见", client.updateSignature("周末见").signature)
        // An empty signature clears the field to null rather than storing an empty string.
        assertNull(client.updateSignature("").signature)
        val model = client.listVehicleModels(keyword = "CB400F").single()
        val vehicle = client.updateDefaultVehicle(model.id, "浙A12345", "通勤").defaultVehicle!!
        assertEquals(listOf("CB400F", "本田", "浙A12345", "通勤"), listOf(vehicle.modelName, vehicle.brandName, vehicle.plate, vehicle.note))
        assertEquals(vehicle, client.loadValidGuestSession()!!.defaultVehicle)
        // A null model with an empty plate and note removes the default vehicle.
        assertNull(client.updateDefaultVehicle(null, "", "").defaultVehicle)
        // Earlier profile edits stay in the stored session after the vehicle is cleared.
        assertEquals("山路小王", client.loadValidGuestSession()!!.displayName)
    }

    @Test
    fun serverErrorMessageReachesApiException() = runBlocking<Unit> {
        client.ensureGuestSession()
        val error = failure { client.updateRiderGender("unknown") }
        assertEquals(400, error.statusCode)
        // The server's error text reaches ApiException.message unchanged.
        assertEquals("性别取值不正确", error.message)
    }
}
