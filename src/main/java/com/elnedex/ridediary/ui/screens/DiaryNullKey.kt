/*
 * A one-argument function that ignores its argument and always returns null.
 */
package com.elnedex.ridediary.ui.screens

import kotlin.jvm.internal.Lambda

object DiaryNullKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(v: Any?): Void? = null
}
