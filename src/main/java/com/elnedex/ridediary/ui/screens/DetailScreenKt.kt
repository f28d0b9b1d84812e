/*
 * Top-level helpers read and write Compose MutableState holders of strings and booleans. Two of
 * them open a reply by setting, in one call, the target type "comment", the id of the comment
 * being answered and a true flag that shows the input. A composable at the end passes every
 * argument to DetailScreen unchanged and in the same order.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.PublicTrackDetail
import com.elnedex.ridediary.model.TrackComment
import com.elnedex.ridediary.ui.utils.CommentThread

/**
 * Each getter only returns value; reading it during composition subscribes the caller to later
 * writes.
 */
private fun detailScreenLambda7(state: MutableState<String>): String = state.value

private fun detailScreenLambda10(state: MutableState<String>): String = state.value

private fun detailScreenLambda13(state: MutableState<String>): String = state.value

private fun detailScreenLambda16(state: MutableState<String>): String = state.value

private fun detailScreenLambda20(state: MutableState<Boolean>): Boolean = state.value

/**
 * Both reply helpers call this with true; nothing shown here sets it back to false.
 */
private fun detailScreenLambda21(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun detailScreenLambda24(state: MutableState<String>): String = state.value

private fun detailScreenLambda28(state: MutableState<String>): String = state.value

// Opens the input to reply to the root comment of a thread.
private fun detailScreenLambda42(thread: CommentThread<TrackComment>, replyTargetType: MutableState<String>, replyTargetId: MutableState<String>, showInput: MutableState<Boolean>) {
    detailScreenLambda25(replyTargetType, "comment")
    // The thread root's id becomes the target, so this reply answers the thread's first comment
    // rather than one of its nested replies.
    detailScreenLambda29(replyTargetId, (thread.root as TrackComment).id)
    detailScreenLambda21(showInput, true)
}

// Opens the input to reply to a single comment.
private fun detailScreenLambda48(comment: TrackComment, replyTargetType: MutableState<String>, replyTargetId: MutableState<String>, showInput: MutableState<Boolean>) {
    detailScreenLambda25(replyTargetType, "comment")
    // Unlike the thread variant, this uses the id of the comment passed in, which may be a nested
    // reply.
    detailScreenLambda29(replyTargetId, comment.id)
    detailScreenLambda21(showInput, true)
}

private fun detailScreenLambda61(state: MutableState<String>): String = state.value

private fun detailScreenLambda62(state: MutableState<String>, it: String) {
    state.value = it
}

/**
 * This setter is internal while the others are private, so code elsewhere in the module can call
 * it.
 */
internal fun detailScreenLambda17(state: MutableState<String>, it: String) {
    state.value = it
}

private fun detailScreenLambda11(state: MutableState<String>, it: String) {
    state.value = it
}

/**
 * The id is stored as given, with no check for an empty string.
 */
private fun detailScreenLambda29(state: MutableState<String>, v: String) {
    state.value = v
}

private fun detailScreenLambda25(state: MutableState<String>, it: String) {
    state.value = it
}

private fun detailScreenLambda8(state: MutableState<String>, it: String) {
    state.value = it
}

/**
 * Setters replace the whole value, so a second call overwrites the first.
 */
private fun detailScreenLambda14(state: MutableState<String>, it: String) {
    state.value = it
}

// Invokes DetailScreen again with the same arguments.
@Composable
fun detailScreenForward(detail: PublicTrackDetail, isOwner: Boolean, isFavorite: Boolean, isLiked: Boolean, isFollowing: Boolean, showMap: Boolean, showComments: Boolean, distance: Double?, title: String, onBack: () -> Unit, onShare: () -> Unit, onEdit: () -> Unit, onComment: (String, String?) -> Unit, onReply: (String) -> Unit, subtitle: String, onDelete: () -> Unit, canDelete: Boolean, onLike: () -> Unit, onFollow: () -> Unit, onSelectTab: (String) -> Unit, onRefresh: () -> Unit, onPhoto: (String, String, String) -> Unit, onMore: () -> Unit): Unit = DetailScreen(detail, isOwner, isFavorite, isLiked, isFollowing, showMap, showComments, distance, title, onBack, onShare, onEdit, onComment, onReply, subtitle, onDelete, canDelete, onLike, onFollow, onSelectTab, onRefresh, onPhoto, onMore)
