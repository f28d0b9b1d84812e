/*
 * Names the seven settings sub-pages a screen can navigate between.
 */
package com.elnedex.ridediary.ui.screens

enum class SettingsPage {
    BugFeedback,
    AccountSettings,
    Appearance,
    VehicleInfo,
    RecordPermissionGuide,
    AboutHelp,
    ServiceAddress,
}
