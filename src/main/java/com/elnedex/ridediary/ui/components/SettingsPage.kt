/*
 * Names seven settings pages as enum constants, in declaration order.
 */
package com.elnedex.ridediary.ui.components

enum class SettingsPage { AccountSecurity, VehicleInfo, RecordPermissionGuide, Privacy, Notifications, AboutHelp, ServiceAddress }
