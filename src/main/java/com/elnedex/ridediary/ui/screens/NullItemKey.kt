/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.elnedex.ridediary.ui.screens

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
