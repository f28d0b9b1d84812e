/*
 * Compile-time string constants for the guest login confirmation dialog: its title, message and
 * continue button.
 */
package com.elnedex.ridediary

/** Texts of the app-level dialogs. */
internal object LocalizedMessages {
    const val guestLoginConfirmTitle = "以游客身份开始"
    const val guestLoginConfirmMessage = "游客模式下路线仅保存在本机；注册并登录会员后可云端备份和分享路线。"
    const val guestLoginConfirmContinue = "继续"
}
