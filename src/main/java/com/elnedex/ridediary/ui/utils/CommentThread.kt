package com.elnedex.ridediary.ui.utils

/**
 * 一级评论及其回复列表。
 */
data class CommentThread<T>(
    val root: T,
    val replies: List<T>,
)
