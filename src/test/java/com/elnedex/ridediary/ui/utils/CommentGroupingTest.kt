/*
 * Checks groupComments on a small set. Roots come newest first by createdAt unless
 * topLevelAscending is set, and replies sort oldest first under their root whatever the input
 * order. A reply whose parent is absent ends up in no thread.
 */
package com.elnedex.ridediary.ui.utils

import com.elnedex.ridediary.model.TrackComment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentGroupingTest {
    /**
     * Only the seconds of createdAt vary, so the at argument alone sets each comment's order.
     */
    private fun comment(id: String, at: String, parent: String? = null) =
        TrackComment(id, "t1", "u-$id", "骑手$id", "内容$id", "2024-05-01T08:00:${at}Z", parent)

    @Test
    fun commentsGroupIntoThreadsNewestRootFirstRepliesInOrder() {
        val comments = listOf(
            comment("a", "01"),
            comment("b", "02"),
            comment("a2", "09", parent = "a"),
            comment("a1", "05", parent = "a"),
            comment("x", "06", parent = "gone"),
        )
        val threads = groupComments(comments, { it.id }, { it.parentId }, { it.createdAt })
        assertEquals(listOf("b", "a"), threads.map { it.root.id })
        assertEquals(listOf("a1", "a2"), threads[1].replies.map { it.id })
        assertEquals(emptyList<TrackComment>(), threads[0].replies)
        val oldestFirst = groupComments(comments, { it.id }, { it.parentId }, { it.createdAt }, topLevelAscending = true)
        assertEquals(listOf("a", "b"), oldestFirst.map { it.root.id })
    }
}
