/*
 * Turns a flat comment list into threads. Top-level comments are sorted, replies are bucketed by
 * parent id, and each root is paired with its bucket sorted oldest first.
 */
package com.elnedex.ridediary.ui.utils

/**
 * 将扁平评论列表拆成「一级评论 + 其回复」两层结构，便于 LazyColumn 按组展平（不使用折叠）。
 *
 * 一级评论默认按 [createdAt] **倒序**（新的在上），[topLevelAscending] 为 true 时按正序；
 * 同一父评论下的回复按 [createdAt] **正序**。
 */
fun <T> groupComments(
    comments: List<T>,
    id: (T) -> String,
    parentId: (T) -> String?,
    createdAt: (T) -> String,
    topLevelAscending: Boolean = false,
): List<CommentThread<T>> {
    val topLevel = comments.filter { parentId(it) == null }
    val roots = if (topLevelAscending) {
        topLevel.sortedBy { createdAt(it) }
    } else {
        topLevel.sortedByDescending { createdAt(it) }
    }
    val replies = comments.filter { parentId(it) != null }
    // Only buckets keyed by a root's id are ever read, so replies to replies, or to comments not
    // in the list, are dropped.
    val byParent = replies.groupBy { parentId(it) }
    return roots.map { root ->
        CommentThread(
            root = root,
            replies = byParent[id(root)].orEmpty().sortedBy { createdAt(it) },
        )
    }
}
