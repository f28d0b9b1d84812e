/*
 * Turns a per-item key function into one taking an index, by returning key applied to
 * items[index].
 */
package com.elnedex.ridediary.ui.screens

import kotlin.jvm.internal.Lambda

class DiaryItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
