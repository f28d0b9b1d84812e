package com.elnedex.ridediary.ui.screens

/**
 * Maps a list index to the content type of the item at that position; the index must be in range.
 */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
