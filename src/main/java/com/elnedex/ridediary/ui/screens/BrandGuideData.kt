/*
 * Holds a fixed, ordered list of background keep-alive guides, one per phone brand, exposed as
 * allBrands. Each entry pairs a brand and its system label with the name that system gives its
 * power-saving setting, plus optional notes. The catch-all last entry has an empty systemName, so
 * BrandGuide.displayName shows only its brand name.
 */
package com.elnedex.ridediary.ui.screens

/**
 * 全量品牌保活指南数据。
 */
object BrandGuideData {
    /**
     * The list is built once, when the object is first used. Entries keep the order written here,
     * and the OPPO and VIVO entries share identical note text.
     */
    val allBrands = listOf(
        BrandGuide(
            brandName = "小米/Redmi",
            systemName = "MIUI / HyperOS",
            batterySettingName = "省电策略",
            specialNotes = listOf(
                "HyperOS 新版本还需在应用信息页确认「后台运行」为允许状态。",
            )
        ),
        BrandGuide(
            brandName = "华为",
            systemName = "EMUI / HarmonyOS",
            batterySettingName = "耗电详情",
            specialNotes = emptyList()
        ),
        BrandGuide(
            brandName = "OPPO/一加/realme",
            systemName = "ColorOS",
            batterySettingName = "耗电保护",
            specialNotes = listOf(
                "部分机型省电设置藏在「电池」或「省电与电池」菜单而非应用管理页。"
            )
        ),
        BrandGuide(
            brandName = "VIVO/iQOO",
            systemName = "OriginOS",
            batterySettingName = "后台耗电",
            specialNotes = listOf(
                "部分机型省电设置藏在「电池」或「省电与电池」菜单而非应用管理页。"
            )
        ),
        BrandGuide(
            brandName = "荣耀",
            systemName = "MagicOS",
            batterySettingName = "耗电详情",
            specialNotes = emptyList()
        ),
        BrandGuide(
            brandName = "三星",
            systemName = "OneUI",
            batterySettingName = "电池",
            specialNotes = listOf(
                "请检查「设备维护 → 电池 → 后台使用限制」中是否将 App 加入了休眠列表。"
            )
        ),
        BrandGuide(
            brandName = "魅族",
            systemName = "Flyme",
            batterySettingName = "后台管理",
            specialNotes = emptyList()
        ),
        BrandGuide(
            brandName = "其他",
            systemName = "",
            batterySettingName = "电池优化/省电策略",
            specialNotes = listOf(
                "也可在系统设置中搜索「定位权限」「省电策略」「后台运行」等关键词。",
                "核心目标：定位权限设为「始终允许」+ 关闭电池优化/省电限制。"
            )
        )
    )
}
