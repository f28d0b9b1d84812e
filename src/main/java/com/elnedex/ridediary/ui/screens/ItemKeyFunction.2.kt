package com.elnedex.ridediary.ui.screens

/**
 * Maps a list index to the key of the item at that position; the index must be in range.
 */
private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
