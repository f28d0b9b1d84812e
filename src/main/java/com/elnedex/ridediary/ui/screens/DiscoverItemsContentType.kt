package com.elnedex.ridediary.ui.screens

/** 内部 content type 包装器：按下标取出元素再计算 content type */
internal class DiscoverItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
