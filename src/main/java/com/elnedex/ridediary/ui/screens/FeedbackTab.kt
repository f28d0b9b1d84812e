/*
 * Two feedback screen tabs, SUBMIT and HISTORY, with no extra data.
 */
package com.elnedex.ridediary.ui.screens

internal enum class FeedbackTab { SUBMIT, HISTORY }
