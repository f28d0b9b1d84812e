/*
 * Declares the app's four tabs in order, each with a display title.
 */
package com.elnedex.ridediary.ui

enum class AppTab(val title: String) {
    DIARY("路线"),
    RECORD("记录"),
    DISCOVER("发现"),
    MINE("我的")
}
