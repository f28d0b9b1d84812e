/*
 * Fallback key function that returns null for every item, whatever its value.
 */
package com.elnedex.ridediary.ui.screens

private object MonthlyStatsListItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
