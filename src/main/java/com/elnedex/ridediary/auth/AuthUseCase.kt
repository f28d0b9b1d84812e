/*
 * Runs the sign-in and account flows for guest and member sessions: each public action launches a
 * coroutine on the given scope, calls RideDiaryApiClient inside runCatching, and reports the
 * outcome by passing a StateUpdate-filling block to updateState. Verification-code requests share
 * a map of cooldowns, keyed by purpose and phone number and held in a StateFlow, which one timer
 * job counts down. A member login can leave behind a pending guest-data migration, built from the
 * earlier non-member session. It is saved through apiClient, shown through the migration flags and
 * settled by confirm, skip or reopen. initMigrationState rebuilds that pending state from storage.
 */
package com.elnedex.ridediary.auth

import com.elnedex.ridediary.model.BugFeedbackItem
import com.elnedex.ridediary.model.GuestSession
import com.elnedex.ridediary.model.MemberDevice
import com.elnedex.ridediary.model.UserVehicleProfile
import com.elnedex.ridediary.net.RideDiaryApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * updateState receives a block that fills a fresh StateUpdate, and each flow sets only the fields
 * it touches. onMemberSessionReady runs after every successful member login and
 * onGuestSessionReady after a guest session is created. onSignedOut runs after a migration is
 * confirmed or skipped, and onBeforeGuestDataMigration, if given, is awaited just before the
 * migration call.
 */
class AuthUseCase(
    private val apiClient: RideDiaryApiClient,
    private val scope: CoroutineScope,
    private val onSignedOut: () -> Unit,
    private val onMemberSessionReady: () -> Unit,
    private val onGuestSessionReady: () -> Unit,
    private val updateState: (StateUpdate.() -> Unit) -> Unit,
    private val onBeforeGuestDataMigration: (suspend () -> Unit)? = null
) {
    /**
     * Maps "purpose:phone" keys to the seconds left before another code may be requested for that
     * pair; keys reaching zero are dropped, not kept at 0.
     */
    private val _verificationCooldowns = MutableStateFlow(emptyMap<String, Int>())
    val verificationCooldowns: StateFlow<Map<String, Int>> = _verificationCooldowns.asStateFlow()
    /**
     * Non-null only while the countdown loop runs, so at most one timer ticks at a time.
     */
    private var cooldownJob: Job? = null

    /**
     * Guest session whose data may still be moved into the signed-in member account. Every path
     * that sets or clears it also writes the flags and storage the UI relies on.
     */
    var pendingGuestDataMigrationSession: GuestSession? = null
        private set

    /**
     * For example, purpose "login" and phone "13800000000" give "login:13800000000". The phone is
     * used as passed, untrimmed, while the API calls receive it trimmed.
     */
    private fun cooldownKey(phoneNumber: String, purpose: String) = "$purpose:$phoneNumber"

    /**
     * Returns 0 when the key is absent, which is also the case once the timer has removed an
     * expired entry.
     */
    fun cooldownRemaining(phoneNumber: String, purpose: String): Int {
        return _verificationCooldowns.value[cooldownKey(phoneNumber, purpose)] ?: 0
    }

    private fun setCooldown(phoneNumber: String, purpose: String, seconds: Int) {
        val key = cooldownKey(phoneNumber, purpose)
        // Adding a pair replaces any earlier value for the same key, so the server's retry value
        // can overwrite the 60-second placeholder.
        _verificationCooldowns.value = _verificationCooldowns.value + (key to seconds)
        ensureCooldownTimer()
    }

    // Counts every cooldown down once per second until none is left.
    private fun ensureCooldownTimer() {
        // A second setCooldown while the loop is already running only updates the map, and the
        // running loop picks the new value up on its next tick.
        if (cooldownJob != null) return
        cooldownJob = scope.launch {
            while (true) {
                delay(1_000)
                // Each tick takes one from every entry and drops those that reach zero, so
                // {login:a=3, changePhone:b=1} becomes {login:a=2}.
                val updated = _verificationCooldowns.value.mapValues { (_, v) -> (v - 1).coerceAtLeast(0) }
                    .filterValues { it > 0 }
                _verificationCooldowns.value = updated
                if (updated.isEmpty()) {
                    // Clearing the job before leaving the loop lets the next setCooldown start a
                    // new timer.
                    cooldownJob = null
                    break
                }
            }
        }
    }

    fun initMigrationState() {
        // The persisted pending session is kept only while the stored current session has role
        // "member". A guest still signed in as guest cannot migrate into itself.
        pendingGuestDataMigrationSession =
            apiClient.loadValidPendingGuestDataMigrationSession()
                ?.takeIf { apiClient.loadValidGuestSession()?.role == "member" }
        // With nothing to migrate, the stored copy and the dismissed flag are reset, so a stale
        // prompt cannot come back later.
        if (pendingGuestDataMigrationSession == null) {
            apiClient.savePendingGuestDataMigrationSession(null)
            apiClient.setGuestDataMigrationPromptDismissed(false)
        }
    }

    fun hasPendingMigrationDismissed(): Boolean {
        return apiClient.isGuestDataMigrationPromptDismissed()
    }

    /**
     * Clears the stored session and the pending migration but leaves the dismissed flag and does
     * not call onSignedOut; the cleared state goes to the UI only through updateState.
     */
    fun signOutGuestSession() {
        apiClient.clearGuestSession()
        pendingGuestDataMigrationSession = null
        apiClient.savePendingGuestDataMigrationSession(null)
        updateState {
            clearSession = true
            hasPendingGuestDataMigration = false
            memberDevices = emptyList()
        }
    }

    fun startGuestMode() {
        scope.launch {
            // The old error is cleared before the network call so it does not stay visible while
            // the request runs.
            updateState { errorMessage = null }
            runCatching { apiClient.createGuestSession() }
                .onSuccess { session ->
                    updateState {
                        currentGuestUserId = session.userId
                        currentGuestSessionId = session.sessionId
                        currentDisplayName = session.displayName
                        currentPhoneNumber = session.phoneNumber
                        currentRiderGender = session.riderGender
                        currentDefaultVehicle = session.defaultVehicle
                        currentSessionRole = session.role
                        currentHasPassword = session.hasPassword
                    }
                    onGuestSessionReady()
                }
                .onFailure {
                    // Any failure, whatever its cause, shows the same fixed network message
                    // instead of the exception text.
                    updateState { errorMessage = "网络连接失败，请检查网络后重试" }
                }
        }
    }

    fun registerMember(phoneNumber: String, password: String) {
        authenticateMember(phoneNumber, password, isRegistration = true)
    }

    fun loginMember(phoneNumber: String, password: String) {
        authenticateMember(phoneNumber, password, isRegistration = false)
    }

    fun loginMemberWithVerificationCode(phoneNumber: String, verificationCode: String) {
        scope.launch {
            // The guest session is read before logging in, so it is the one that was active
            // beforehand; a stored member session is ignored, since only guest data is migrated.
            val previousGuestSession = apiClient.loadValidGuestSession()
                ?.takeIf { it.role != "member" }
            runCatching {
                apiClient.loginMemberWithVerificationCode(
                    phoneNumber = phoneNumber.trim(),
                    verificationCode = verificationCode.trim(),
                )
            }.onSuccess { session ->
                useAuthenticatedMemberSession(
                    session = session,
                    previousGuestSession = previousGuestSession,
                )
            }.onFailure { error ->
                updateState { errorMessage = error.message ?: "验证码登录失败" }
            }
        }
    }

    /**
     * Shared by registerMember and loginMember, which differ only in isRegistration. The phone
     * number is trimmed but the password is sent exactly as typed.
     */
    private fun authenticateMember(
        phoneNumber: String,
        password: String,
        isRegistration: Boolean,
    ) {
        scope.launch {
            // Same capture as in code login: only a non-member session found before the request
            // can become the migration source.
            val previousGuestSession = apiClient.loadValidGuestSession()
                ?.takeIf { it.role != "member" }
            runCatching {
                apiClient.authenticateMember(
                    phoneNumber = phoneNumber.trim(),
                    password = password,
                    isRegistration = isRegistration,
                )
            }.onSuccess { session ->
                useAuthenticatedMemberSession(
                    session = session,
                    previousGuestSession = previousGuestSession,
                )
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "会员登录失败"
                }
            }
        }
    }

    private fun useAuthenticatedMemberSession(
        session: GuestSession,
        previousGuestSession: GuestSession?,
    ) {
        // A migration is offered only when the accounts differ: guest userId "g1" with member "m1"
        // leaves g1 pending, but if the member keeps the guest's userId, nothing is pending.
        pendingGuestDataMigrationSession = previousGuestSession
            ?.takeIf { it.userId != session.userId }

        apiClient.savePendingGuestDataMigrationSession(pendingGuestDataMigrationSession)
        // A new login always resets the dismissed flag, so the prompt is shown again for the new
        // pending session.
        apiClient.setGuestDataMigrationPromptDismissed(false)

        updateState {
            currentGuestUserId = session.userId
            currentGuestSessionId = session.sessionId
            currentDisplayName = session.displayName
            currentPhoneNumber = session.phoneNumber
            currentRiderGender = session.riderGender
            currentDefaultVehicle = session.defaultVehicle
            currentSessionRole = session.role
            currentHasPassword = session.hasPassword
            // Both flags follow the same condition here. skipGuestDataMigration later lets them
            // differ, hiding the prompt while keeping the option available.
            hasPendingGuestDataMigration = pendingGuestDataMigrationSession != null
            hasAvailableGuestDataMigration = pendingGuestDataMigrationSession != null
            verificationCodeMessage = null
            errorMessage = null
        }
        onMemberSessionReady()
    }

    fun requestMemberVerificationCode(phoneNumber: String) {
        // A tap during an active cooldown does nothing, with no message shown.
        if (cooldownRemaining(phoneNumber, "login") > 0) return
        // The 60-second placeholder goes in before the request is sent, so repeated taps during
        // the call are blocked as well.
        setCooldown(phoneNumber, "login", 60)
        scope.launch {
            runCatching {
                apiClient.requestMemberVerificationCode(phoneNumber.trim())
            }.onSuccess { result ->
                setCooldown(phoneNumber, "login", result.retryAfterSeconds)
                updateState {
                    verificationCodeMessage = debugCodeMessage(result.debugCode, "本地测试验证码", "验证码已发送")
                    errorMessage = null
                }
            }.onFailure { error ->
                _verificationCooldowns.value = _verificationCooldowns.value - cooldownKey(phoneNumber, "login")
                updateState {
                    errorMessage = error.message ?: "验证码发送失败"
                }
            }
        }
    }

    /**
     * Same cooldown pattern as the login code, under the separate key "resetPassword", so both
     * cooldowns can run for one number at the same time.
     */
    fun requestMemberPasswordResetCode(phoneNumber: String) {
        if (cooldownRemaining(phoneNumber, "resetPassword") > 0) return
        setCooldown(phoneNumber, "resetPassword", 60)
        scope.launch {
            runCatching {
                apiClient.requestMemberVerificationCode(
                    phoneNumber = phoneNumber.trim(),
                    purpose = "resetPassword",
                )
            }.onSuccess { result ->
                setCooldown(phoneNumber, "resetPassword", result.retryAfterSeconds)
                updateState {
                    verificationCodeMessage = debugCodeMessage(result.debugCode, "本地测试重置验证码", "重置密码验证码已发送")
                    errorMessage = null
                }
            }.onFailure { error ->
                _verificationCooldowns.value =
                    _verificationCooldowns.value - cooldownKey(phoneNumber, "resetPassword")
                updateState {
                    errorMessage = error.message ?: "重置密码验证码发送失败"
                }
            }
        }
    }

    fun resetMemberPassword(
        phoneNumber: String,
        verificationCode: String,
        newPassword: String,
    ) {
        scope.launch {
            runCatching {
                apiClient.resetMemberPassword(
                    phoneNumber = phoneNumber.trim(),
                    verificationCode = verificationCode.trim(),
                    newPassword = newPassword,
                )
            }.onSuccess {
                updateState {
                    verificationCodeMessage = "密码已重置，请使用新密码登录"
                    errorMessage = null
                }
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "密码重置失败"
                }
            }
        }
    }

    fun refreshMemberDevices() {
        scope.launch {
            runCatching { apiClient.listMemberDevices() }
                .onSuccess { devices ->
                    updateState {
                        memberDevices = devices
                        errorMessage = null
                    }
                }
                .onFailure { error ->
                    updateState {
                        errorMessage = error.message ?: "设备列表加载失败"
                    }
                }
        }
    }

    fun revokeMemberDevice(sessionId: String) {
        scope.launch {
            runCatching { apiClient.revokeMemberDevice(sessionId) }
                .onSuccess {
                    refreshMemberDevices()
                }
                .onFailure { error ->
                    updateState {
                        errorMessage = error.message ?: "设备下线失败"
                    }
                }
        }
    }

    /**
     * Same cooldown pattern as the login code, under the key "deactivateAccount".
     */
    fun requestDeactivateAccountCode(phoneNumber: String) {
        if (cooldownRemaining(phoneNumber, "deactivateAccount") > 0) return
        setCooldown(phoneNumber, "deactivateAccount", 60)
        scope.launch {
            runCatching {
                apiClient.requestMemberVerificationCode(
                    phoneNumber = phoneNumber.trim(),
                    purpose = "deactivateAccount",
                )
            }.onSuccess { result ->
                setCooldown(phoneNumber, "deactivateAccount", result.retryAfterSeconds)
                updateState {
                    verificationCodeMessage = debugCodeMessage(result.debugCode, "本地测试注销验证码", "注销账号验证码已发送")
                    errorMessage = null
                }
            }.onFailure { error ->
                _verificationCooldowns.value =
                    _verificationCooldowns.value - cooldownKey(phoneNumber, "deactivateAccount")
                updateState {
                    errorMessage = error.message ?: "注销验证码发送失败"
                }
            }
        }
    }

    /**
     * Same cooldown pattern, under the key "changePhone". Only one number is used per call, so the
     * old and new numbers each need their own request.
     */
    fun requestChangePhoneVerificationCode(phoneNumber: String) {
        if (cooldownRemaining(phoneNumber, "changePhone") > 0) return
        setCooldown(phoneNumber, "changePhone", 60)
        scope.launch {
            runCatching {
                apiClient.requestMemberVerificationCode(
                    phoneNumber = phoneNumber.trim(),
                    purpose = "changePhone",
                )
            }.onSuccess { result ->
                setCooldown(phoneNumber, "changePhone", result.retryAfterSeconds)
                updateState {
                    verificationCodeMessage = debugCodeMessage(result.debugCode, "本地测试换绑验证码", "换绑验证码已发送")
                    errorMessage = null
                }
            }.onFailure { error ->
                _verificationCooldowns.value =
                    _verificationCooldowns.value - cooldownKey(phoneNumber, "changePhone")
                updateState {
                    errorMessage = error.message ?: "更换手机号验证码发送失败"
                }
            }
        }
    }

    fun deactivateMemberAccount(
        phoneNumber: String,
        verificationCode: String,
    ) {
        scope.launch {
            runCatching {
                apiClient.deactivateMemberAccount(
                    phoneNumber = phoneNumber.trim(),
                    verificationCode = verificationCode.trim(),
                )
            }.onSuccess {
                // A deactivated account is signed out locally through the same path as a guest
                // sign-out.
                signOutGuestSession()
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "账号注销失败"
                }
            }
        }
    }

    fun confirmGuestDataMigration() {
        // The pending session is read before launching, so the coroutine keeps working on this
        // session even if the property changes before the call finishes.
        val guestSession = pendingGuestDataMigrationSession ?: return
        scope.launch {
            // Runs before runCatching, so an exception from this hook is not turned into
            // errorMessage.
            onBeforeGuestDataMigration?.invoke()
            runCatching {
                // The guest session's own access token names the data to move; the current member
                // session is presumably held by apiClient.
                apiClient.migrateGuestData(guestSession.accessToken)
            }.onSuccess {
                pendingGuestDataMigrationSession = null
                apiClient.savePendingGuestDataMigrationSession(null)
                apiClient.setGuestDataMigrationPromptDismissed(false)
                updateState {
                    hasPendingGuestDataMigration = false
                    hasAvailableGuestDataMigration = false
                    errorMessage = null
                }
                // Only a successful migration calls onSignedOut; after a failure the pending state
                // stays in place and confirm can be tried again.
                onSignedOut()
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "本机游客记录同步失败"
                }
            }
        }
    }

    fun skipGuestDataMigration() {
        // Only the in-memory session is cleared; the stored copy stays so
        // reopenGuestDataMigrationPrompt can load it again.
        pendingGuestDataMigrationSession = null
        apiClient.setGuestDataMigrationPromptDismissed(true)
        updateState {
            hasPendingGuestDataMigration = false
            hasAvailableGuestDataMigration = true
        }
        onSignedOut()
    }

    fun reopenGuestDataMigrationPrompt() {
        // Returns quietly when storage holds no valid pending session, leaving the flags
        // unchanged.
        val session = apiClient.loadValidPendingGuestDataMigrationSession() ?: return
        pendingGuestDataMigrationSession = session
        apiClient.setGuestDataMigrationPromptDismissed(false)
        updateState {
            hasPendingGuestDataMigration = true
            hasAvailableGuestDataMigration = true
        }
    }

    fun updateRiderGender(riderGender: String) {
        // Any value outside these three labels is dropped without a message.
        if (riderGender !in listOf("男骑", "女骑", "不公开")) return
        scope.launch {
            runCatching {
                apiClient.updateRiderGender(riderGender)
            }.onSuccess { session ->
                updateState {
                    currentGuestUserId = session.userId
                    currentGuestSessionId = session.sessionId
                    currentDisplayName = session.displayName
                    currentPhoneNumber = session.phoneNumber
                    currentRiderGender = session.riderGender
                    currentDefaultVehicle = session.defaultVehicle
                    currentHasPassword = session.hasPassword
                    errorMessage = null
                }
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "性别设置保存失败"
                }
            }
        }
    }

    fun updateDisplayName(displayName: String) {
        // A name made only of whitespace is rejected here, with no request sent.
        val trimmed = displayName.trim()
        if (trimmed.isEmpty()) {
            updateState { errorMessage = "昵称不能为空" }
            return
        }
        scope.launch {
            runCatching {
                apiClient.updateDisplayName(trimmed)
            }.onSuccess { session ->
                updateState {
                    currentDisplayName = session.displayName
                    currentPhoneNumber = session.phoneNumber
                    currentDefaultVehicle = session.defaultVehicle
                    currentHasPassword = session.hasPassword
                    errorMessage = null
                }
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "昵称保存失败"
                }
            }
        }
    }

    fun updateSignature(signature: String) {
        // Blank input is sent as null rather than as an empty string.
        val trimmed = signature.trim().ifEmpty { null }
        scope.launch {
            runCatching {
                apiClient.updateSignature(trimmed)
            }.onSuccess { session ->
                updateState {
                    currentSignature = session.signature
                    errorMessage = null
                }
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "个性签名保存失败"
                }
            }
        }
    }

    fun changePhoneNumber(
        oldPhone: String,
        oldCode: String,
        newPhone: String,
        newCode: String,
    ) {
        scope.launch {
            runCatching {
                apiClient.changePhoneNumber(oldPhone, oldCode, newPhone, newCode)
            }.onSuccess {
                updateState {
                    // The state keeps newPhone as passed rather than a value from the server,
                    // since this call returns no session to copy.
                    currentPhoneNumber = newPhone
                    verificationCodeMessage = "手机号已更换"
                    errorMessage = null
                }
            }.onFailure { error ->
                updateState {
                    errorMessage = error.message ?: "手机号更换失败"
                }
            }
        }
    }

    fun requestChangePasswordVerificationCode() {
        // The phone number comes from the stored session, not the UI. With none bound, an error is
        // shown and no cooldown starts.
        val phone = apiClient.loadValidGuestSession()?.phoneNumber ?: run {
            updateState { errorMessage = "未绑定手机号" }
            return
        }
        // Cooldown key "changePassword", keyed by the stored number as it is.
        if (cooldownRemaining(phone, "changePassword") > 0) return
        setCooldown(phone, "changePassword", 60)
        scope.launch {
            runCatching {
                apiClient.requestMemberVerificationCode(phoneNumber = phone.trim(), purpose = "changePassword")
            }.onSuccess { result ->
                setCooldown(phone, "changePassword", result.retryAfterSeconds)
                updateState {
                    verificationCodeMessage = debugCodeMessage(result.debugCode, "本地测试验证码", "验证码已发送")
                    errorMessage = null
                }
            }.onFailure { error ->
                _verificationCooldowns.value = _verificationCooldowns.value - cooldownKey(phone, "changePassword")
                updateState { errorMessage = error.message ?: "验证码发送失败" }
            }
        }
    }

    fun changePassword(currentPassword: String?, verificationCode: String?, newPassword: String) {
        scope.launch {
            runCatching {
                apiClient.changePassword(currentPassword, verificationCode, newPassword)
            }.onSuccess {
                // Read from the stored session after the change succeeds, so the message depends
                // on what apiClient has stored at that moment.
                val isFirstTime = !(apiClient.loadValidGuestSession()?.hasPassword ?: false)
                updateState {
                    currentHasPassword = true
                    verificationCodeMessage = if (isFirstTime) "密码设置成功，下次可使用密码登录" else "密码修改成功"
                    errorMessage = null
                }
            }.onFailure { error ->
                updateState { errorMessage = error.message ?: "密码修改失败" }
            }
        }
    }

    fun submitBugFeedback(description: String) {
        scope.launch {
            updateState {
                // isMutating stays true from here until either result comes back.
                isMutating = true
                errorMessage = null
                bugFeedbackMessage = null
            }
            runCatching { apiClient.submitBugFeedback(description) }
                .onSuccess {
                    updateState {
                        isMutating = false
                        bugFeedbackMessage = "反馈已提交"
                    }
                }
                .onFailure { error ->
                    updateState {
                        isMutating = false
                        errorMessage = error.message ?: "反馈提交失败"
                    }
                }
        }
    }

    fun fetchBugFeedback() {
        scope.launch {
            updateState {
                // The old list is set to null before loading, and it stays null if the fetch
                // fails.
                bugFeedbackList = null
                errorMessage = null
                bugFeedbackMessage = null
            }
            runCatching { apiClient.fetchBugFeedback() }
                .onSuccess { list -> updateState { bugFeedbackList = list } }
                .onFailure { error -> updateState { errorMessage = error.message ?: "获取反馈历史失败" } }
        }
    }

    fun replyToBugFeedback(feedbackId: String, message: String) {
        scope.launch {
            updateState {
                // The id joins the in-flight set before sending; a null set counts as empty.
                replySendingFeedbackIds = (replySendingFeedbackIds ?: emptySet()) + feedbackId
                errorMessage = null
            }
            runCatching { apiClient.replyToBugFeedback(feedbackId, message) }
                .onSuccess {
                    // On success the whole in-flight set is replaced with an empty set, then the
                    // list is reloaded so the new reply appears.
                    updateState { replySendingFeedbackIds = emptySet() }
                    fetchBugFeedback()
                }
                .onFailure { error ->
                    updateState {
                        // On failure only this id is removed, so other replies still being sent
                        // keep their marks.
                        replySendingFeedbackIds = (replySendingFeedbackIds ?: emptySet()) - feedbackId
                        errorMessage = error.message ?: "回复发送失败"
                    }
                }
        }
    }

    // The debug code is never shown; the fallback text is always used.
    private fun debugCodeMessage(debugCode: String?, label: String, fallback: String): String {
        return fallback
    }

    /**
     * Mutable holder filled inside the updateState block. Every field starts as null, except
     * clearSession, which starts as false, and each flow assigns only the fields it names.
     */
    class StateUpdate {
        var currentGuestUserId: String? = null
        var currentGuestSessionId: String? = null
        var currentDisplayName: String? = null
        var currentPhoneNumber: String? = null
        var currentRiderGender: String? = null
        var currentDefaultVehicle: UserVehicleProfile? = null
        var currentSessionRole: String? = null
        var currentHasPassword: Boolean? = null
        var clearSession: Boolean = false
        var isMutating: Boolean? = null
        var hasPendingGuestDataMigration: Boolean? = null
        var hasAvailableGuestDataMigration: Boolean? = null
        var replySendingFeedbackIds: Set<String>? = null
        var bugFeedbackList: List<BugFeedbackItem>? = null
        var memberDevices: List<MemberDevice>? = null
        var errorMessage: String? = null
        var verificationCodeMessage: String? = null
        var bugFeedbackMessage: String? = null
        var currentSignature: String? = null
    }
}
