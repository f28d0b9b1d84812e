// A stand-in for the app's backend (see StubServer.kt): users, guest and member sessions with bearer tokens,
// verification codes per phone and purpose (each code sent is logged and returned as debugCode), devices, profile,
// account changes and bug feedback with replies.
package com.elnedex.ridediary.stubs

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

class User(val id: String, var role: String, var displayName: String) {
    var phone: String? = null
    var passwordHash: String? = null
    var riderGender: String? = null
    var signature: String? = null
    var vehicleModelId: String? = null
    var vehiclePlate: String? = null
    var vehicleNote: String? = null
    var guestDeviceId: String? = null
    val following = linkedSetOf<String>()
}

class Session(val id: String, val token: String, val userId: String, val issuedAt: Instant, val expiresAt: Instant, val device: JSONObject) {
    var revoked = false
}

private class Code(val code: String, val sentAt: Instant)
private class Feedback(val id: String, val userId: String, val description: String, val createdAt: String, val device: JSONObject) {
    val replies = mutableListOf<JSONObject>()
}

class AuthStore(private val server: StubServer) {
    val users = linkedMapOf<String, User>()
    private val sessions = linkedMapOf<String, Session>()
    private val codes = mutableMapOf<Pair<String, String>, Code>()
    private val feedback = mutableListOf<Feedback>()
    var sessionTtl: Duration = Duration.ofDays(30)
    val codeTtl: Duration = Duration.ofMinutes(5)
    val codeRetrySeconds = 60L
    private val purposes = setOf("login", "resetPassword", "deactivateAccount", "changePhone", "changePassword")
    private val genders = setOf("男骑", "女骑", "不公开")

    fun sessionFor(token: String?): Session {
        val session = token?.let { t -> sessions.values.firstOrNull { it.token == t } } ?: throw HttpError(401, "请先登录")
        if (session.revoked || users[session.userId] == null) throw HttpError(401, "登录已失效，请重新登录")
        if (!session.expiresAt.isAfter(Instant.now())) throw HttpError(401, "登录已过期，请重新登录")
        return session
    }

    fun userOf(session: Session): User = users.getValue(session.userId)
    fun user(id: String): User = users[id] ?: throw HttpError(404, "用户不存在")

    private fun hash(password: String, user: User) =
        MessageDigest.getInstance("SHA-256").digest("${user.id}:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun checkPhone(phone: String) = phone.also { if (!Regex("1\\d{10}").matches(it)) throw HttpError(400, "手机号格式不正确") }
    private fun checkPassword(password: String) = password.also { if (password.length !in 6..64) throw HttpError(400, "密码长度需为 6-64 位") }
    private fun memberByPhone(phone: String) = users.values.firstOrNull { it.role == "member" && it.phone == phone }

    private fun newMember(phone: String): User =
        User(newId(), "member", "摩友${phone.takeLast(4)}").also { it.phone = phone; users[it.id] = it }

    /** Uses up the code sent to this phone for this purpose; a wrong, used or stale code is refused. */
    private fun consumeCode(phone: String, purpose: String, code: String?) {
        val sent = codes[phone to purpose]
        if (sent == null || code == null || sent.code != code || Instant.now().isAfter(sent.sentAt + codeTtl)) {
            throw HttpError(400, "验证码错误或已过期")
        }
        codes.remove(phone to purpose)
    }

    private fun openSession(user: User, call: Call): JSONObject {
        val issued = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        val device = JSONObject()
        for (key in listOf("deviceId", "clientPlatform", "appVersion", "deviceName")) device.put(key, call.opt(key) ?: "")
        val session = Session(newId(), "rd_" + newId().replace("-", ""), user.id, issued, issued + sessionTtl, device)
        sessions[session.id] = session
        return envelope(user, session)
    }

    /** The session envelope every login and profile call answers with (unset fields are left out, not sent as null). */
    fun envelope(user: User, session: Session): JSONObject {
        val model = user.vehicleModelId?.let { server.catalog.models[it] }
        val vehicle = model?.let {
            JSONObject().put("modelId", it.getString("id")).put("brandId", it.getString("brandId")).put("brandName", it.getString("brandName"))
                .put("modelName", it.getString("displayName")).put("vehicleType", it.getString("vehicleType"))
                .put("displacementCc", it.opt("displacementCc")).put("powerWatts", it.opt("powerWatts"))
                .put("plate", user.vehiclePlate).put("note", user.vehicleNote)
        }
        val u = JSONObject().put("userId", user.id).put("sessionId", session.id).put("displayName", user.displayName)
            .put("phoneNumber", user.phone).put("riderGender", user.riderGender)
            .put("signature", user.signature).put("role", user.role).put("defaultVehicle", vehicle)
        return JSONObject().put("accessToken", session.token).put("hasPassword", user.passwordHash != null)
            .put("expiresAt", session.expiresAt.toString())
            .put("session", JSONObject().put("issuedAt", session.issuedAt.toString()).put("expiresAt", session.expiresAt.toString()).put("user", u))
    }

    /** Moves everything a guest owns to a member (guest data migration). */
    private fun migrate(from: User, to: User): Int {
        val moved = server.tracks.reassign(from.id, to.id) + server.guides.reassign(from.id, to.id)
        feedback.replaceAll { if (it.userId == from.id) Feedback(it.id, to.id, it.description, it.createdAt, it.device).also { n -> n.replies += it.replies } else it }
        return moved
    }

    fun routes(s: StubServer) {
        s.route("POST", "/auth/guest") {
            val deviceId = str("deviceId")
            val guest = users.values.firstOrNull { it.role == "guest" && it.guestDeviceId == deviceId }
                ?: User(newId(), "guest", "游客${deviceId.takeLast(4)}").also { it.guestDeviceId = deviceId; users[it.id] = it }
            openSession(guest, this)
        }
        s.route("POST", "/auth/register") {
            val phone = checkPhone(str("phoneNumber"))
            val password = checkPassword(str("password"))
            if (memberByPhone(phone) != null) throw HttpError(409, "该手机号已注册")
            val user = newMember(phone).also { it.passwordHash = hash(password, it) }
            openSession(user, this)
        }
        s.route("POST", "/auth/login") {
            val user = memberByPhone(str("phoneNumber"))
            if (user?.passwordHash == null || user.passwordHash != hash(str("password"), user)) throw HttpError(401, "手机号或密码错误")
            openSession(user, this)
        }
        s.route("POST", "/auth/verification-code") {
            val phone = checkPhone(str("phoneNumber"))
            val purpose = str("purpose")
            if (purpose !in purposes) throw HttpError(400, "不支持的验证码用途")
            val last = codes[phone to purpose]
            if (last != null && Instant.now().isBefore(last.sentAt.plusSeconds(codeRetrySeconds))) throw HttpError(429, "验证码发送过于频繁，请稍后再试")
            val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
            codes[phone to purpose] = Code(code, Instant.now())
            log("verification code for $phone ($purpose): $code")
            JSONObject().put("retryAfterSeconds", codeRetrySeconds).put("debugCode", code)
        }
        s.route("POST", "/auth/reset-password") {
            val phone = str("phoneNumber")
            val password = checkPassword(str("newPassword"))
            val user = memberByPhone(phone) ?: throw HttpError(404, "该手机号未注册")
            consumeCode(phone, "resetPassword", opt("verificationCode"))
            user.passwordHash = hash(password, user)
            null
        }
        s.route("POST", "/auth/login-with-code") {
            val phone = checkPhone(str("phoneNumber"))
            consumeCode(phone, "login", opt("verificationCode"))
            openSession(memberByPhone(phone) ?: newMember(phone), this)
        }
        s.route("GET", "/auth/me/devices") {
            val current = session
            val list = sessions.values.filter { it.userId == current.userId && !it.revoked && it.expiresAt.isAfter(Instant.now()) }.map {
                JSONObject().put("sessionId", it.id).put("deviceName", it.device.optString("deviceName"))
                    .put("clientPlatform", it.device.optString("clientPlatform")).put("appVersion", it.device.optString("appVersion"))
                    .put("isCurrent", it.id == current.id)
            }
            JSONObject().put("devices", jsonArray(list))
        }
        s.route("DELETE", "/auth/me/devices/{sessionId}") {
            val target = sessions[p("sessionId")]?.takeIf { it.userId == member().id && !it.revoked } ?: throw HttpError(404, "设备不存在")
            target.revoked = true
            null
        }
        s.route("DELETE", "/auth/me/account") {
            val user = member()
            if (str("phoneNumber") != user.phone) throw HttpError(400, "手机号与当前账号不一致")
            consumeCode(user.phone!!, "deactivateAccount", opt("verificationCode"))
            sessions.values.filter { it.userId == user.id }.forEach { it.revoked = true }
            server.tracks.removeUser(user.id)
            users.remove(user.id)
            null
        }
        s.route("POST", "/auth/me/migrate-guest-data") {
            val member = member()
            val guest = runCatching { userOf(sessionFor(opt("guestAccessToken"))) }.getOrNull()?.takeIf { it.role == "guest" }
                ?: throw HttpError(400, "游客登录凭证无效或已过期")
            JSONObject().put("migratedCount", migrate(guest, member))
        }
        s.route("POST", "/auth/me/change-phone") {
            val user = member()
            if (str("oldPhoneNumber") != user.phone) throw HttpError(400, "原手机号与当前账号不一致")
            val newPhone = checkPhone(str("newPhoneNumber"))
            if (memberByPhone(newPhone) != null) throw HttpError(409, "新手机号已被其他账号使用")
            consumeCode(user.phone!!, "changePhone", opt("oldVerificationCode"))
            consumeCode(newPhone, "changePhone", opt("newVerificationCode"))
            user.phone = newPhone
            null
        }
        s.route("POST", "/auth/me/change-password") {
            val user = member()
            val password = checkPassword(str("newPassword"))
            val current = opt("currentPassword")
            when {
                current != null && user.passwordHash != null ->
                    if (hash(current, user) != user.passwordHash) throw HttpError(400, "当前密码不正确")
                opt("verificationCode") != null -> consumeCode(user.phone!!, "changePassword", opt("verificationCode"))
                else -> throw HttpError(400, "请提供当前密码或验证码")
            }
            user.passwordHash = hash(password, user)
            null
        }
        s.route("POST", "/auth/me/profile") {
            val session = session
            val user = userOf(session)
            if (body.has("riderGender")) user.riderGender = str("riderGender").also { if (it !in genders) throw HttpError(400, "性别取值不正确") }
            if (body.has("displayName")) user.displayName = str("displayName").also { if (it.length > 20) throw HttpError(400, "昵称最多 20 个字") }
            if (body.has("signature")) user.signature = opt("signature")?.also { if (it.length > 60) throw HttpError(400, "签名最多 60 个字") }
            if (body.has("defaultVehicleModelId")) {
                user.vehicleModelId = opt("defaultVehicleModelId")?.also { if (it !in server.catalog.models) throw HttpError(404, "车型不存在") }
                user.vehiclePlate = opt("defaultVehiclePlate").takeIf { user.vehicleModelId != null }
                user.vehicleNote = opt("defaultVehicleNote").takeIf { user.vehicleModelId != null }
            }
            envelope(user, session)
        }
        s.route("POST", "/feedback/bug") {
            val description = str("description")
            if (description.length > 2000) throw HttpError(400, "描述最多 2000 字")
            val device = JSONObject().put("clientPlatform", opt("clientPlatform")).put("appVersion", opt("appVersion")).put("deviceModel", opt("deviceModel"))
            val item = Feedback(newId(), user.id, description, now(), device)
            feedback += item
            JSONObject().put("id", item.id)
        }
        s.route("GET", "/feedback/bug") {
            val mine = feedback.filter { it.userId == user.id }.sortedByDescending { it.createdAt }.map {
                JSONObject().put("feedback", JSONObject().put("id", it.id).put("description", it.description).put("adminStatus", "open").put("createdAt", it.createdAt))
                    .put("replies", jsonArray(it.replies))
            }
            JSONObject().put("feedbackList", jsonArray(mine))
        }
        s.route("POST", "/feedback/bug/{id}/reply") {
            val user = user
            val item = feedback.firstOrNull { it.id == p("id") && it.userId == user.id } ?: throw HttpError(404, "反馈不存在")
            val reply = JSONObject().put("id", newId()).put("senderType", "user").put("senderName", user.displayName)
                .put("message", str("message")).put("createdAt", now())
            item.replies += reply
            reply
        }
    }
}
