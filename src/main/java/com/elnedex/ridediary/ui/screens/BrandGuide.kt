package com.elnedex.ridediary.ui.screens

import java.io.Serializable

/**
 * 品牌厂商后台保活指南。
 *
 * @param brandName 品牌显示名称
 * @param systemName 系统名称（用于 UI 展示）
 * @param batterySettingName 省电设置项在该品牌系统中的名称
 * @param specialNotes 该品牌/系统的特殊备注（可多行）
 */
data class BrandGuide(
    val brandName: String,
    val systemName: String,
    val batterySettingName: String,
    val specialNotes: List<String> = emptyList()
) : Serializable {
    /** UI 层使用的完整显示名称 */
    val displayName: String
        get() = if (systemName.isNotEmpty()) "$brandName（$systemName）" else brandName
}
