package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.RouteGuideComment
import com.elnedex.ridediary.model.RouteGuideDetail
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.utils.groupComments
import kotlinx.coroutines.delay

/**
 * Renders one route guide as a single scrolling list: header, title, body, like and ridden
 * toggles, optional error, linked tracks, comment threads and a comment composer. It also shows
 * report and delete-confirmation dialogs. All changes go out through the callbacks, and the screen
 * only keeps local UI state such as the draft, reply target, selections and the brief highlight.
 */
@Composable
fun RouteGuideDetailScreen(
    detail: RouteGuideDetail,
    isMutating: Boolean,
    isOwner: Boolean,
    isMemberSession: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleRidden: () -> Unit,
    onSubmitComment: (content: String, replyToId: String?) -> Unit,
    onDeleteComment: (commentId: String) -> Unit = {},
    highlightCommentId: String? = null,
    onOpenTrack: (trackId: String) -> Unit,
    onReport: (reason: String) -> Unit,
    onEditGuide: () -> Unit,
    onShare: (guideId: String, text: String) -> Unit = { _, _ -> },
    currentGuestUserId: String? = null,
) {
    val g = detail.guide
    // Draft comment text, shared with the composer item at the bottom. It uses plain remember, so
    // an unsent draft is lost on a configuration change.
    val quick = remember { mutableStateOf("") }
    // replyToId always holds the thread root, so a submitted reply attaches one level deep even
    // when it answers a reply. replyTargetName names the comment that was tapped and only controls
    // the "replying" header.
    val replyToId = remember { mutableStateOf<String?>(null) }
    val replyTargetName = remember { mutableStateOf<String?>(null) }
    // Saveable, so an open report dialog and its chosen reason survive recreation. The reason is
    // not reset on close, so reopening shows the previous choice.
    val showReport = rememberSaveable { mutableStateOf(false) }
    var reason by rememberSaveable { mutableStateOf("spam") }
    // Id of the comment awaiting delete confirmation; null means no dialog. Unlike the report
    // state, it is not saveable.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // Shared with the LazyColumn so the new-comment effect can scroll it.
    val listState = rememberLazyListState()
    // Recomputed on every recomposition from detail.comments. Each thread exposes a root and its
    // replies, which drives both item layout and the index arithmetic below.
    val threads = groupComments(
        detail.comments,
        { it.id },
        { it.parentId },
        { it.createdAt },
        true
    )

    // 用户刚发表的评论（新增）短暂高亮。
    val knownIds = remember(detail.guide.id) {
        // Seeded with the ids present when this guide first appears, so existing comments never
        // count as new. Keying on the guide id resets the set when a different guide is shown.
        androidx.compose.runtime.mutableStateOf(detail.comments.map { it.id }.toSet())
    }
    val justPosted = remember(detail.guide.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Restarts whenever the comment list changes. The threads captured here come from the same
    // comments, so the index search matches the list being shown.
    LaunchedEffect(detail.comments) {
        val ids = detail.comments.map { it.id }
        // Only the first unseen id in list order is taken. If several comments arrive in one
        // update, only that one is highlighted and scrolled to.
        val newId = ids.firstOrNull { it !in knownIds.value }
        // Replaced with the full current set, so ids of deleted comments drop out as well.
        knownIds.value = ids.toSet()
        if (newId != null) {
            justPosted.value = newId
            // 评论之前的固定条目：错误提示、攻略的四个条目、轨迹标题与各条轨迹。
            val headerCount = (if (errorMessage != null) 1 else 0) + 4 +
                (if (detail.tracks.isEmpty()) 0 else detail.tracks.size + 1)
            // Searches replies too, so a new reply locates its parent thread and then its own row.
            val rootIdx = threads.indexOfFirst { thread ->
                thread.root.id == newId || thread.replies.any { it.id == newId }
            }
            if (rootIdx >= 0) {
                // Worked example: no error message and two tracks give headerCount 0 + 4 + 3 = 7.
                // Adding the comment title and a third thread (rootIdx 2) whose two earlier threads
                // hold no replies gives 10, and that thread's second reply adds 1 + 1 for 12. Each
                // reply of an earlier thread adds one more.
                var absIndex = headerCount + 1 /* 评论标题 */ + threads.take(rootIdx).sumOf { 1 + it.replies.size }
                val replyIdx = threads[rootIdx].replies.indexOfFirst { it.id == newId }
                if (replyIdx >= 0) {
                    absIndex += 1 + replyIdx
                }
                // Item count from the last layout pass. If the list has not been laid out yet (0),
                // no scroll happens, and coerceIn keeps a miscounted index within bounds.
                val total = listState.layoutInfo.totalItemsCount
                if (total > 0) {
                    listState.animateScrollToItem(absIndex.coerceIn(0, total - 1))
                }
            }
        }
    }
    // Restarts on every change of justPosted. A newer post within the 3 seconds cancels the
    // pending clear and starts a fresh 3000 ms timer. Resetting to null relaunches the effect,
    // which then does nothing.
    LaunchedEffect(justPosted.value) {
        if (justPosted.value != null) {
            delay(3000)
            justPosted.value = null
        }
    }

    // Item order here must stay in step with the headerCount and absIndex arithmetic above. Adding
    // or removing an item before the comments shifts every scroll target.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(12.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
    ) {
        item {
            // Receives showReport, the same state that gates the report dialog further down.
            with(RouteGuideHeaderItem(onBack, isOwner, onEditGuide, showReport, g, onShare)) { Content() }
        }

        item {
            Text(g.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = appTextPrimary)
        }

        item {
            Text(g.body, fontSize = 14.sp, color = appTextPrimary)
        }

        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each toggle shows its active label and accent colour from the guide's flag, but
                // accepts taps only in a member session.
                GuideActionText("骑过", "已骑过", g.isRidden, isMemberSession, onToggleRidden)
                GuideActionText("点赞", "已点赞", g.isLiked, isMemberSession, onToggleLike)
            }
        }

        // Counted as one item in headerCount when present.
        if (errorMessage != null) {
            item { Text(errorMessage) }
        }

        // One title item plus one item per track, matching the tracks.size + 1 term in
        // headerCount. Track ids share the list's key space with comment ids, and LazyColumn
        // rejects duplicate keys.
        if (detail.tracks.isNotEmpty()) {
            item { Text("关联轨迹", fontWeight = FontWeight.Bold) }
            items(detail.tracks, key = { it.id }) { t ->
                TextButton(onClick = { onOpenTrack(t.id) }) { Text(t.title) }
            }
        }

        // The count uses the whole comment list, so replies are included, not only thread roots.
        item {
            Text("评论 (${detail.comments.size})", fontWeight = FontWeight.Bold)
        }

        // 评论区：每个线程先列根评论，再列其回复。
        threads.forEach { thread ->
            item(key = thread.root.id) {
                // Tapping reply on a root targets that root both for attachment and for the
                // displayed name.
                RouteGuideCommentRow(
                    comment = thread.root,
                    onReply = {
                        replyToId.value = thread.root.id
                        replyTargetName.value = thread.root.displayName
                    },
                    onDelete = if (currentGuestUserId == thread.root.userId) {
                        { pendingDelete.value = thread.root.id }
                    } else null,
                    highlighted = justPosted.value == thread.root.id || highlightCommentId == thread.root.id
                )
            }
            // Each reply is its own keyed item directly after its root. That is why each earlier
            // thread adds 1 + replies.size to absIndex.
            thread.replies.forEach { child ->
                item(key = child.id) {
                    // Replying here still sets replyToId to the thread root, while the header
                    // names this reply's author.
                    RouteGuideCommentRow(
                        comment = child,
                        onReply = {
                            replyToId.value = thread.root.id
                            replyTargetName.value = child.displayName
                        },
                        onDelete = if (currentGuestUserId == child.userId) {
                            { pendingDelete.value = child.id }
                        } else null,
                        highlighted = justPosted.value == child.id || highlightCommentId == child.id
                    )
                }
            }
        }

        // Last item. It shares quick, replyToId and replyTargetName with the rows above, so a
        // reply tap changes what the composer submits.
        item {
            with(RouteGuideCommentItem(isMemberSession, isMutating, onSubmitComment, quick, replyToId, replyTargetName)) { Content() }
        }
    }

    if (showReport.value) {
        // The first value of each pair is the code passed to onReport; the second is the label
        // shown.
        val reasons = listOf(
            "spam" to "垃圾广告",
            "inappropriate" to "色情/暴力内容",
            "illegal" to "违法信息",
            "other" to "其他"
        )
        // Confirm reports the currently selected code and then closes. Dismissing or cancelling
        // closes without reporting.
        AlertDialog(
            onDismissRequest = { showReport.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onReport(reason)
                    showReport.value = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showReport.value = false }) { Text("取消") }
            },
            title = { Text("举报") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("请选择举报原因，我们将尽快处理。", fontSize = 12.sp)
                    for ((code, text) in reasons) {
                        // The whole row and its radio button both set the reason, so tapping
                        // either the label or the circle selects it.
                        Row(
                            Modifier.clickable { reason = code },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = reason == code,
                                onClick = { reason = code }
                            )
                            Text(text)
                        }
                    }
                }
            }
        )
    }

    // 删除确认（通过 pendingDelete 状态）
    pendingDelete.value?.let { cid ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = { RouteGuideDeleteButtonContent(onDeleteComment, cid, pendingDelete)() },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
            title = { Text("删除评论") },
            text = { Text("确定删除这条评论吗？") }
        )
    }
}

/**
 * Text-styled toggle. A disabled one still shows its active or inactive state but ignores taps.
 */
@Composable
private fun GuideActionText(
    text: String,
    activeText: String,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Active state switches label, cyan colour and extra-bold weight together.
    Text(
        text = if (active) activeText else text,
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clickable(enabled = enabled, onClick = onClick),
        color = if (active) appAccentCyan else appTextPrimary,
        fontSize = 15.sp,
        fontWeight = if (active) androidx.compose.ui.text.font.FontWeight.ExtraBold else androidx.compose.ui.text.font.FontWeight.Medium
    )
}

/**
 * One comment card. Its reply and delete actions appear only when their callbacks are non-null.
 */
@Composable
private fun RouteGuideCommentRow(
    comment: RouteGuideComment,
    onReply: (() -> Unit)? = null,
    /** 非空时显示删除按钮。 */
    onDelete: (() -> Unit)? = null,
    /** 刚发表的评论短暂高亮。 */
    highlighted: Boolean = false
) {
    // A highlighted card gets a 12% alpha green tint instead of the normal surface colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (highlighted) appAccentGreen.copy(alpha = 0.12f) else appSurface)
    ) {
        // A null callback hides the action. This screen always passes a reply callback, and a
        // delete callback only for the viewer's own comments.
        RouteGuideCommentRowContent(comment, highlighted, onReply, onDelete)(this)
    }
}
