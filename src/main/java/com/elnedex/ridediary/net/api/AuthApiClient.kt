/*
 * Wraps the backend's account, device and bug-feedback endpoints around a shared ApiClientCore.
 * Each method turns Kotlin arguments into a JSONObject body, sends it with core.request, and maps
 * any JSON reply into model objects. Login, registration, code login and profile edits parse the
 * reply into a GuestSession and also pass that same JSON to core.saveSession. Device listing and
 * revocation, deactivation and migration take their token from core.loadValidGuestSession and
 * throw when it returns null; the other authenticated calls get theirs from
 * core.ensureGuestSession. The class keeps no state of its own.
 */
package com.elnedex.ridediary.net.api

import android.os.Build
import com.elnedex.ridediary.model.BugFeedbackItem
import com.elnedex.ridediary.model.BugFeedbackReply
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.MemberDevice
import com.elnedex.ridediary.net.ApiClientCore
import com.elnedex.ridediary.net.toGuestSession
import org.json.JSONObject

/**
 * Authentication and user profile operations.
 */
class AuthApiClient(private val core: ApiClientCore) {

    /**
     * retryAfterSeconds comes from the server or falls back to 60; debugCode is null whenever the
     * server sends no usable code.
     */
    data class VerificationCodeResponse(
        val retryAfterSeconds: Int,
        val debugCode: String?
    )

    // -- Authentication --

    suspend fun authenticateMember(
        phoneNumber: String,
        password: String,
        isRegistration: Boolean
    ): GuestSession {
        /**
         * Registration and login send an identical body and differ only in the endpoint.
         */
        val path = if (isRegistration) "/auth/register" else "/auth/login"
        /**
         * These device fields match the ones loginMemberWithVerificationCode sends, and
         * listMemberDevices reads fields with the same names back for each session.
         */
        val body = JSONObject()
            .put("phoneNumber", phoneNumber)
            .put("password", password)
            .put("deviceId", core.deviceId())
            .put("clientPlatform", "android")
            .put("appVersion", core.appVersion)
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")

        val json = core.request(path, "POST", body)
        /**
         * toGuestSession runs before saveSession, so if parsing throws, nothing is saved.
         */
        val session = json.toGuestSession()
        core.saveSession(json)
        return session
    }

    suspend fun requestMemberVerificationCode(
        phoneNumber: String,
        purpose: String = "login"
    ): VerificationCodeResponse {
        val body = JSONObject().put("phoneNumber", phoneNumber).put("purpose", purpose)
        val json = core.request("/auth/verification-code", "POST", body)
        // optInt returns 60 when the key is missing or not numeric. optString returns "" for a
        // missing key, and ifBlank maps that or whitespace to null. For example,
        // {"retryAfterSeconds":30} gives (30, null).
        return VerificationCodeResponse(
            retryAfterSeconds = json.optInt("retryAfterSeconds", 60),
            debugCode = json.optString("debugCode").ifBlank { null }
        )
    }

    suspend fun resetMemberPassword(
        phoneNumber: String,
        verificationCode: String,
        newPassword: String
    ) {
        val body = JSONObject()
            .put("phoneNumber", phoneNumber)
            .put("verificationCode", verificationCode)
            .put("newPassword", newPassword)
        // The reply is discarded, so failure can only surface through what core.request raises.
        core.request("/auth/reset-password", "POST", body)
    }

    suspend fun loginMemberWithVerificationCode(
        phoneNumber: String,
        verificationCode: String
    ): GuestSession {
        val body = JSONObject()
            .put("phoneNumber", phoneNumber)
            .put("verificationCode", verificationCode)
            .put("deviceId", core.deviceId())
            .put("clientPlatform", "android")
            .put("appVersion", core.appVersion)
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
        val json = core.request("/auth/login-with-code", "POST", body)
        val session = json.toGuestSession()
        core.saveSession(json)
        return session
    }

    // -- Device management --

    suspend fun listMemberDevices(): List<MemberDevice> {
        // The caller must already hold a valid stored session; this path never creates one.
        val guestSession = core.loadValidGuestSession()
            ?: throw IllegalStateException("请先登录会员账号")
        val json = core.request("/auth/me/devices", accessToken = guestSession.accessToken)
        // A reply without a "devices" array yields an empty list. Entries that are not objects are
        // skipped at the continue below instead of failing the whole list.
        val jsonArray = json.optJSONArray("devices") ?: return emptyList()
        return buildList {
            for (index in 0 until jsonArray.length()) {
                val item = jsonArray.optJSONObject(index) ?: continue
                // A blank deviceName becomes a fixed fallback label. Blank platform or version
                // becomes null, and a missing isCurrent reads as false.
                add(
                    MemberDevice(
                        sessionId = item.optString("sessionId"),
                        deviceName = item.optString("deviceName").ifBlank { "未知设备" },
                        clientPlatform = item.optString("clientPlatform").ifBlank { null },
                        appVersion = item.optString("appVersion").ifBlank { null },
                        isCurrent = item.optBoolean("isCurrent")
                    )
                )
            }
        }
    }

    /**
     * sessionId is placed into the path as given, typically a MemberDevice.sessionId from
     * listMemberDevices.
     */
    suspend fun revokeMemberDevice(sessionId: String) {
        val guestSession = core.loadValidGuestSession()
            ?: throw IllegalStateException("请先登录会员账号")
        core.request(
            "/auth/me/devices/$sessionId",
            "DELETE",
            accessToken = guestSession.accessToken
        )
    }

    suspend fun deactivateMemberAccount(
        phoneNumber: String,
        verificationCode: String
    ) {
        val guestSession = core.loadValidGuestSession()
            ?: throw IllegalStateException("请先登录会员账号")
        val body = JSONObject().put("phoneNumber", phoneNumber).put("verificationCode", verificationCode)
        // Unlike revokeMemberDevice, this DELETE carries a JSON body with the phone number and
        // code.
        core.request("/auth/me/account", "DELETE", body, guestSession.accessToken)
    }

    suspend fun migrateGuestData(guestAccessToken: String) {
        val guestSession = core.loadValidGuestSession()
            ?: throw IllegalStateException("请先登录会员账号")
        // The guest token travels in the body, while the member session's token authorizes the
        // request.
        val body = JSONObject().put("guestAccessToken", guestAccessToken)
        core.request(
            "/auth/me/migrate-guest-data",
            "POST",
            body,
            accessToken = guestSession.accessToken
        )
    }

    suspend fun updateRiderGender(riderGender: String): GuestSession {
        return updateProfile(JSONObject().put("riderGender", riderGender))
    }

    suspend fun changePhoneNumber(
        oldPhoneNumber: String,
        oldVerificationCode: String,
        newPhoneNumber: String,
        newVerificationCode: String
    ) {
        val body = JSONObject()
            .put("oldPhoneNumber", oldPhoneNumber)
            .put("oldVerificationCode", oldVerificationCode)
            .put("newPhoneNumber", newPhoneNumber)
            .put("newVerificationCode", newVerificationCode)
        val session = core.ensureGuestSession()
        core.request("/auth/me/change-phone", "POST", body, session.accessToken)
    }

    suspend fun changePassword(
        currentPassword: String?,
        verificationCode: String?,
        newPassword: String
    ) {
        val body = JSONObject().put("newPassword", newPassword)
        // Null arguments are left out of the body rather than sent as JSON null, so the caller can
        // supply a current password, a code, or both.
        currentPassword?.let { body.put("currentPassword", it) }
        verificationCode?.let { body.put("verificationCode", it) }
        val session = core.ensureGuestSession()
        core.request("/auth/me/change-password", "POST", body, session.accessToken)
    }

    suspend fun updateDisplayName(displayName: String): GuestSession {
        return updateProfile(JSONObject().put("displayName", displayName))
    }

    suspend fun updateSignature(signature: String?): GuestSession {
        // A null signature is sent as "", and a null modelId below is handled the same way.
        return updateProfile(JSONObject().put("signature", signature ?: ""))
    }

    suspend fun updateDefaultVehicle(modelId: String?, plate: String, note: String): GuestSession {
        return updateProfile(
            JSONObject()
                .put("defaultVehicleModelId", modelId ?: "")
                .put("defaultVehiclePlate", plate)
                .put("defaultVehicleNote", note)
        )
    }

    /**
     * This is shared by every profile update in this class. It refreshes the stored session from
     * the reply, just as the login paths do, so the returned GuestSession matches what was saved.
     */
    private suspend fun updateProfile(body: JSONObject): GuestSession {
        val session = core.ensureGuestSession()
        val json = core.request("/auth/me/profile", "POST", body, session.accessToken)
        val updated = json.toGuestSession()
        core.saveSession(json)
        return updated
    }

    // -- Feedback --

    suspend fun submitBugFeedback(description: String) {
        val session = core.ensureGuestSession()
        // The description is trimmed before sending. The device goes under deviceModel here, not
        // deviceName as in the auth calls.
        val body = JSONObject()
            .put("description", description.trim())
            .put("clientPlatform", "android")
            .put("appVersion", core.appVersion)
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
        core.request("/feedback/bug", "POST", body, session.accessToken)
    }

    suspend fun fetchBugFeedback(): List<BugFeedbackItem> {
        val session = core.ensureGuestSession()
        val json = core.request("/feedback/bug", "GET", accessToken = session.accessToken)
        val feedbackArray = json.optJSONArray("feedbackList") ?: return emptyList()
        // Unlike listMemberDevices, this uses getJSONObject and getString. One malformed entry, a
        // missing "feedback" object or a missing id throws JSONException and fails the whole
        // fetch.
        return (0 until feedbackArray.length()).map { i ->
            val item = feedbackArray.getJSONObject(i)
            val feedback = item.getJSONObject("feedback")
            val repliesArr = item.optJSONArray("replies")
            // A missing replies array gives an item with no replies.
            val replies = if (repliesArr != null) {
                (0 until repliesArr.length()).map { j ->
                    val r = repliesArr.getJSONObject(j)
                    // ifEmpty keeps a whitespace-only senderName, whereas the device parsing uses
                    // ifBlank. A missing adminStatus below defaults to "open".
                    BugFeedbackReply(
                        id = r.getString("id"),
                        senderType = r.optString("senderType", ""),
                        senderName = r.optString("senderName", "").ifEmpty { null },
                        message = r.optString("message", ""),
                        createdAt = r.optString("createdAt", "")
                    )
                }
            } else emptyList()
            BugFeedbackItem(
                id = feedback.getString("id"),
                description = feedback.optString("description", ""),
                adminStatus = feedback.optString("adminStatus", "open"),
                createdAt = feedback.optString("createdAt", ""),
                replies = replies
            )
        }
    }

    suspend fun replyToBugFeedback(feedbackId: String, message: String) {
        val session = core.ensureGuestSession()
        // feedbackId is inserted into the path unchanged, typically the id from fetchBugFeedback.
        core.request("/feedback/bug/$feedbackId/reply", "POST", JSONObject().put("message", message), session.accessToken)
    }
}
