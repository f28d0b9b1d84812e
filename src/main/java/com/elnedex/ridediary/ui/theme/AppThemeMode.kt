/*
 * Lists the three theme choices, each paired with a text label.
 */
package com.elnedex.ridediary.ui.theme

enum class AppThemeMode(val label: String) {
    FOLLOW_SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色"),
}
