/*
 * Lets Room store a tag list as one NUL-joined string column.
 */
package com.elnedex.ridediary.storage

import androidx.room.TypeConverter

class TrackTypeConverters {
    @TypeConverter
    fun fromTagList(tags: List<String>): String = tags.joinToString(separator = TAG_SEPARATOR)

    /**
     * Drops empty pieces: an empty list round-trips, but empty tags vanish.
     */
    @TypeConverter
    fun toTagList(value: String): List<String> = value.split(TAG_SEPARATOR).filter { it.isNotEmpty() }

    private companion object {
        const val TAG_SEPARATOR = "\u0000"
    }
}
