/*
 * Holds a titled list of tag strings as one group.
 */
package com.elnedex.ridediary.ui.utils

data class TagGroup(
    val title: String,
    val tags: List<String>,
)
