/*
 * Maps a list position to a key by applying key to the element of items at that index, and
 * out-of-range positions throw.
 */
package com.elnedex.ridediary.ui.screens

class ItemKeyFunction(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items.get(index)
        return key(item)
    }
}
