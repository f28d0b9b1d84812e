/*
 * Maps a list position to a content type by applying contentType to the element of items at that
 * index.
 */
package com.elnedex.ridediary.ui.screens

class ItemContentTypeFunction(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items.get(index)
        return contentType(item)
    }
}
