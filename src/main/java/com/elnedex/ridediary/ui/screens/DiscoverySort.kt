/*
 * Three sort orders for discovery results, each carrying only a display title.
 */
package com.elnedex.ridediary.ui.screens

enum class DiscoverySort(val title: String) {
    RECOMMENDED("综合推荐"),
    NEAREST("距离最近"),
    LATEST("最新发布")
}
