/*
 * Turns a per-item content-type function into one taking an index, by looking up items[index] and
 * passing that item to contentType.
 */
package com.elnedex.ridediary.ui.screens

import kotlin.jvm.internal.Lambda

class DiaryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
