/*
 * Defines a private lambda that returns null for any argument.
 */
package com.elnedex.ridediary.ui.screens

private val NoContentType: (Any?) -> Any? = { null }
