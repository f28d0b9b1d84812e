/*
 * Each constant carries its display title, and declaration order fixes the ordinal values.
 */
package com.elnedex.ridediary.ui.screens

/**
 * 当前页面可切换的发现筛选项。
 */
enum class DiscoverFilter(val title: String) {
    DISCOVERY("周边路线"),
    CITY_FILTER("其他城市"),
    DOWNLOADED("收藏下载"),
    CREDIT_RANK("贡献排名")
}
