/*
 * Holds one tag's id, display name, slug, group and sort position.
 */
package com.elnedex.ridediary.model

data class TrackTagSummary(
    val id: String,
    val name: String,
    val slug: String,
    val groupName: String,
    val sortOrder: Int
)
