/*
 * Turns an item-based key function into an index-based one: index i yields key(items[i]).
 */
package com.elnedex.ridediary.ui.screens

private class MonthlyStatsListItemKey(
                    private val key: (Any?) -> Any?,
                    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
