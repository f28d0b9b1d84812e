package com.elnedex.ridediary.ui.screens

/**
 * Private to this file; SUBMIT is declared first, so its ordinal is 0.
 */
private enum class FeedbackTab { SUBMIT, HISTORY }
