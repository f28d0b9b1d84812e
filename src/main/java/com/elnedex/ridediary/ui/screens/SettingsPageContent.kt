/*
 * Maps each SettingsPage value to fixed Chinese display text through three independent extension
 * functions: a title, an ordered list of content sections, and a list of tips. Nothing is shared
 * between them and they can be called in any order.
 */
package com.elnedex.ridediary.ui.screens

/**
 * The when has no else branch, so a new SettingsPage value fails to compile until it gets a title
 * here.
 */
fun SettingsPage.pageTitle(): String = when (this) {
    SettingsPage.BugFeedback -> "BUG反馈"
    SettingsPage.AccountSettings -> "帐户设置"
    SettingsPage.Appearance -> "风格外观"
    SettingsPage.VehicleInfo -> "车辆信息"
    SettingsPage.RecordPermissionGuide -> "权限设置指导"
    SettingsPage.AboutHelp -> "关于和帮助"
    SettingsPage.ServiceAddress -> "服务地址"
}

/**
 * Each item is a Pair of label to body text, kept in list order. Five pages return an empty list,
 * so callers must cope with having no sections.
 */
fun SettingsPage.contentSections(): List<SettingsContentSection> = when (this) {
    SettingsPage.BugFeedback,
    SettingsPage.AccountSettings,
    SettingsPage.Appearance,
    SettingsPage.VehicleInfo,
    SettingsPage.ServiceAddress -> emptyList()

    // The figures in these strings are plain literals and are not read from any recording setting.
    SettingsPage.RecordPermissionGuide -> listOf(
        SettingsContentSection(
            title = "骑行前检查",
            items = listOf(
                "开始记录前" to "等待定位状态稳定后再出发，能减少起点漂移和首段折线。",
                "锁屏和后台记录" to "锁屏前确认页面已进入记录中状态，并保持电量充足。锁屏和切后台效果相同（App 都不在前台）。",
                "前台使用导航" to "若前台正在使用导航软件（高德/百度地图等），必须将定位权限设为「始终允许」并关闭电池优化/省电限制，否则后台记录必然中断。",
                "记录频率" to "约每 3 秒或移动 12 米收一个点，系统会继续过滤漂移和异常点。"
            )
        )
    )

    // Returns two sections, product information followed by frequently asked questions.
    SettingsPage.AboutHelp -> listOf(
        SettingsContentSection(
            title = "产品信息",
            items = listOf(
                "摩托路线宝" to "免费的摩友骑行路线轨迹记录分享、轨迹导入导出、下载跟随的APP工具。专为摩托车溜车骑行打造，让新摩友快速找到附近好玩路线，老摩友记录和分享快乐旅途。",
                "运营主体" to "示例运营方",
                "当前版本" to "1.3.0",
                "地图服务" to "Android 使用天地图。",
                "联系微信" to "demoapp_wx",
                "联系邮箱" to "developer@demoapp.example",
                "官方网站" to "www.demoapp.example"
            )
        ),
        SettingsContentSection(
            title = "常见问题",
            items = listOf(
                "记录中断" to "优先检查定位权限是否设为「始终允许」、电池/省电策略是否设为「不限制」；两项缺一不可。详见「权限设置指导」。",
                "轨迹导入" to "在本地路线详情页点击右上角「导入轨迹」，可将其他设备或 App 记录的 GPX 轨迹文件导入摩托路线宝统一管理、查看和跟随。",
                "轨迹导出" to "在本地路线详情页点击右上角「导出轨迹」，可将路线导出为 GPX 格式文件保存到手机，自行备份或在其他支持 GPX 的 App 和设备中使用。",
                "上传失败" to "确认服务地址和网络连接正常，并确认已登录会员账号。",
                "路线跟随" to "跟随始终沿路线记录方向前进。绿点标记路线起点，红点标记路线终点。如果离路线较远，可先导航到绿点、红点或在地图上点选的位置，再开始跟随。",
                "公开分享" to "登录会员后可将轨迹发布到发现页，发布后获得 1 贡献分；可在详情页取消分享，取消后会扣除该 1 分。",
                "下载路线" to "下载他人公开路线消耗 2 贡献分，作者获得 2 分；重复下载不重复扣分。",
                "贡献分" to "新会员默认 888 分；排名仅统计正式会员；详情见「帐户设置」页。",
                "多设备同步" to "登录同一会员账号，路线数据和车辆信息自动云端同步。"
            )
        )
    )
}

/**
 * Unlike pageTitle, this has an else branch, so a new page gets an empty tip list without any
 * compile error.
 */
fun SettingsPage.actionTips(): List<String> = when (this) {
    SettingsPage.AboutHelp -> listOf("遇到问题先截图保留页面状态，再通过上方邮箱或微信联系我们，附上截图和问题描述。")
    SettingsPage.BugFeedback -> listOf("反馈会优先覆盖安卓系统版本和 App 版本号，方便我们快速复现定位问题。")
    SettingsPage.RecordPermissionGuide -> listOf("真机长途测试前，先短距离锁屏记录 3-5 分钟，确认轨迹持续写入。")
    else -> emptyList()
}
