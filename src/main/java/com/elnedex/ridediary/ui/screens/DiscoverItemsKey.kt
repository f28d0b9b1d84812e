/*
 * Turns a per-item key function into an index lookup; an index outside items throws.
 */
package com.elnedex.ridediary.ui.screens

/** 内部 key 包装器：按下标取出元素再计算 key */
internal class DiscoverItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
