/*
 * Holds a session's access token, identifiers, optional profile fields and string timestamps; role
 * defaults to guest, hasPassword to false.
 */
package com.elnedex.ridediary.model

data class GuestSession(
    val accessToken: String,
    val userId: String,
    val sessionId: String,
    val displayName: String,
    val phoneNumber: String? = null,
    val riderGender: String? = null,
    val signature: String? = null,
    val defaultVehicle: UserVehicleProfile? = null,
    val role: String = "guest",
    val hasPassword: Boolean = false,
    val issuedAt: String,
    val expiresAt: String
)
