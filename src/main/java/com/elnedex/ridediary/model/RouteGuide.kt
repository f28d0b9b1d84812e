/*
 * Immutable snapshot of one route guide with its text, location, four counters, like and ridden
 * flags, linked track ids, and creation time kept as a string.
 */
package com.elnedex.ridediary.model

data class RouteGuide(
    val id: String,
    val userId: String,
    val displayName: String,
    val title: String,
    val province: String,
    val city: String,
    val body: String,
    val viewCount: Int,
    val likeCount: Int,
    val riddenCount: Int,
    val commentCount: Int,
    val isLiked: Boolean,
    val isRidden: Boolean,
    val trackIds: List<String>,
    val createdAt: String
)
