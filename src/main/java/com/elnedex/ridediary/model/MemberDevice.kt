package com.elnedex.ridediary.model

/**
 * 会员已绑定设备数据模型。
 */
data class MemberDevice(
    val sessionId: String,
    val deviceName: String,
    val clientPlatform: String?,
    val appVersion: String?,
    val isCurrent: Boolean
)
