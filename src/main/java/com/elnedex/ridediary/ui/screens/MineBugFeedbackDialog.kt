/*
 * Renders a full-screen dialog where the user submits a bug report, browses earlier reports, and
 * reads or replies to one report's conversation. BugFeedbackPageDialog keeps only local view
 * state: the chosen tab, the opened report and the reply draft. Each of the three LazyListScope
 * builders appends items into one shared LazyColumn, and the dialog picks which builder runs.
 * Report data, the submit result, the busy flags and the description text all come in through
 * uiState and parameters. The code here only raises onSubmit, onReply, onFetchHistory and
 * onDescriptionChanged, so results appear only after the caller updates uiState.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.elnedex.ridediary.model.BugFeedbackItem
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.components.ApplyDialogNavigationBarBackground
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appButtonMinHeight
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.theme.appTextTertiary

/**
 * The caller owns the description, so this dialog can only clear it through onDescriptionChanged.
 * The history list is requested once each time the dialog enters composition. A non-null
 * selectedFeedback switches the whole page from the tab views to the detail view.
 */
@Composable
fun BugFeedbackPageDialog(
    uiState: RideDiaryUiState,
    description: String,
    onDescriptionChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    onFetchHistory: () -> Unit,
    onReply: (feedbackId: String, content: String) -> Unit
) {
    // These values are remembered only while the dialog stays composed. Closing and reopening it
    // resets the dialog to the submit tab, with no report opened and an empty draft.
    var selectedTab by remember { mutableStateOf(FeedbackTab.SUBMIT) }
    // This holds a copy of a list item rather than an id. The effect below replaces it with the
    // matching entry whenever a new list arrives.
    var selectedFeedback by remember { mutableStateOf<BugFeedbackItem?>(null) }
    // One draft is shared by every thread. Nothing here clears it except a send, so leaving one
    // thread and opening another keeps the typed text.
    var replyText by remember { mutableStateOf("") }

    // Clear the description once a submit result message is shown
    LaunchedEffect(uiState.bugFeedbackMessage) {
        // The effect reruns only when the message value changes, so the same message arriving
        // twice in a row clears the field only once. If a message is already present on first
        // composition, any passed-in description is wiped right away.
        if (uiState.bugFeedbackMessage != null) {
            onDescriptionChanged("")
        }
    }

    // Keyed on Unit, so this fetch runs once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) {
        onFetchHistory()
    }

    // Update selected feedback when list changes
    LaunchedEffect(uiState.bugFeedbackList) {
        // find returns null when the opened report is no longer in the new list, which drops the
        // user back to the list view. A null list, for example while reloading, leaves the current
        // selection untouched.
        if (selectedFeedback != null && uiState.bugFeedbackList != null) {
            selectedFeedback = uiState.bugFeedbackList.find { it.id == selectedFeedback!!.id }
        }
    }

    // Back presses and taps outside the dialog go to onDismiss, the same callback the header
    // button uses in list mode.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties()
    ) {
        ApplyDialogNavigationBarBackground()
        // The background is drawn before systemBarsPadding, so the colour fills behind the system
        // bars while the content stays inside them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appBackground)
                .systemBarsPadding()
        ) {
            // The header, tab chips and whichever builder runs below all become items of this
            // single list. The spacedBy gap therefore sits between every item, including the
            // builders' spacer items.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
            ) {
                // Header
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight makes this column take all the leftover width, which pushes
                        // the button to the far end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                if (selectedFeedback != null) "反馈详情" else "反馈中心",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                color = appTextPrimary
                            )
                            Text(
                                if (selectedFeedback != null) "查看与跟进对话" else "留下问题或建议，我们会尽快处理",
                                fontSize = 12.sp,
                                color = appTextSecondary
                            )
                        }
                        // Back to the list from the detail view, otherwise close the dialog
                        TextButton(onClick = {
                            if (selectedFeedback != null) selectedFeedback = null else onDismiss()
                        }) {
                            Text(
                                if (selectedFeedback != null) "返回" else "关闭",
                                color = appAccentCyan
                            )
                        }
                    }
                }

                // The tab chips are shown only in list mode. Opening a report hides them until the
                // user goes back.
                if (selectedFeedback == null) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            FeedbackTabChip(
                                label = "提交反馈",
                                selected = selectedTab == FeedbackTab.SUBMIT,
                                onClick = { selectedTab = FeedbackTab.SUBMIT }
                            )
                            FeedbackTabChip(
                                label = "反馈记录",
                                selected = selectedTab == FeedbackTab.HISTORY,
                                onClick = { selectedTab = FeedbackTab.HISTORY }
                            )
                        }
                    }
                }

                // Content
                if (selectedFeedback != null) {
                    // ── Detail view with thread ──
                    val feedback = selectedFeedback!!
                    // A delegated var cannot be smart-cast, so the non-null report is copied into
                    // a local before being passed on.
                    feedbackDetailItems(
                        feedback = feedback,
                        replyText = replyText,
                        onReplyTextChanged = { replyText = it },
                        onSendReply = {
                            if (replyText.trim().isNotEmpty()) {
                                // The id is read when the button is clicked, and the trimmed text
                                // is what gets sent. The draft is cleared straight after onReply
                                // returns, whether or not the send later succeeds.
                                onReply(selectedFeedback!!.id, replyText.trim())
                                replyText = ""
                            }
                        },
                        uiState = uiState
                    )
                } else if (selectedTab == FeedbackTab.SUBMIT) {
                    // The description and its change callback come straight from the caller, which
                    // keeps the text across tab switches.
                    submitFormItems(
                        uiState = uiState,
                        description = description,
                        onDescriptionChanged = onDescriptionChanged,
                        onSubmit = onSubmit
                    )
                } else {
                    // Tapping a history card stores that item, which switches the next
                    // recomposition to the detail view.
                    historyListItems(
                        uiState = uiState,
                        onSelectFeedback = { selectedFeedback = it }
                    )
                }
            }
        }
    }
}

/**
 * A selected chip is filled with the cyan accent and shows bold text in the background colour. An
 * unselected chip uses the surface colour. The click handler is added onto the caller's modifier,
 * so any modifier passed in keeps its own behaviour.
 */
@Composable
internal fun FeedbackTabChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) appAccentCyan else appSurface
        ),
        modifier = modifier.clickable(onClick = onClick)
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) appBackground else appTextPrimary
        )
    }
}

/**
 * Adds the description card, an optional result banner and the submit button. The button is
 * enabled only when no mutation is running and the trimmed description has at least five
 * characters.
 */
private fun LazyListScope.submitFormItems(
    uiState: RideDiaryUiState,
    description: String,
    onDescriptionChanged: (String) -> Unit,
    onSubmit: () -> Unit
) {
    item {
        Spacer(modifier = Modifier.height(4.dp))
    }

    item {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = appSurface
            ),
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                Text(
                    "问题描述",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = appTextPrimary
                )
                Spacer(modifier = Modifier.height(6.dp))
                OutlinedTextField(
                    value = description,
                    onValueChange = { onDescriptionChanged(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    shape = RoundedCornerShape(10.dp),
                    placeholder = {
                        Text(
                            "请描述你遇到的问题，例如：\n• 操作步骤\n• 期望结果\n• 实际发生了什么\n• 是否可以稳定复现",
                            style = MaterialTheme.typography.bodySmall,
                            color = appTextTertiary
                        )
                    },
                    minLines = 5,
                    maxLines = 12
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The counter shows the raw length including whitespace, but enabling uses the
                // trimmed length. For example, the five-character text "  ab " shows 5, yet it
                // trims to 2, so the button stays disabled.
                Text(
                    "${description.length} / 5 字以上",
                    style = MaterialTheme.typography.labelSmall,
                    color = appTextTertiary
                )
            }
        }
    }

    // The banner appears only while uiState carries a message, and any message is shown in green
    // whatever it says. The first effect in the dialog clears the description at the same time.
    uiState.bugFeedbackMessage?.let { message ->
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = appAccentGreen.copy(alpha = 0.08f)
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        message,
                        style = MaterialTheme.typography.bodySmall,
                        color = appAccentGreen,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }

    item {
        Spacer(modifier = Modifier.height(4.dp))
    }

    item {
        // For "hello", trim gives length 5, so the button enables unless isMutating is true. For
        // "hi " the trimmed length is 2, so it stays disabled.
        val canSubmit = !uiState.isMutating && description.trim().length >= 5

        Button(
            onClick = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = appButtonMinHeight),
            enabled = canSubmit,
            colors = ButtonDefaults.buttonColors(
                containerColor = appAccentCyan
            )
        ) {
            // The isMutating flag both disables the button and swaps its label for a spinner, so a
            // second submit cannot start while one is running.
            if (uiState.isMutating) {
                CircularProgressIndicator(
                    modifier = Modifier.then(Modifier.size(14.dp)),
                    strokeWidth = 2.dp,
                    color = appBackground
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text("提交中...")
            } else {
                Text("提交反馈", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Shows three states: a null list means history is still loading, an empty list shows a
 * placeholder, and anything else is rendered as one tappable card per report.
 */
private fun LazyListScope.historyListItems(
    uiState: RideDiaryUiState,
    onSelectFeedback: (BugFeedbackItem) -> Unit
) {
    val items = uiState.bugFeedbackList
    if (items == null) {
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = appSurface
                )
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.then(Modifier.size(16.dp)),
                            strokeWidth = 2.dp,
                            color = appTextTertiary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "加载反馈记录...",
                            style = MaterialTheme.typography.bodySmall,
                            color = appTextTertiary
                        )
                    }
                }
            }
        }
    } else if (items.isEmpty()) {
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = appSurface
                )
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "你还没有提交过反馈",
                        style = MaterialTheme.typography.bodyMedium,
                        color = appTextTertiary
                    )
                }
            }
        }
    } else {
        // Keying by id keeps each card's identity stable when the list refreshes. LazyColumn
        // requires unique keys, so two reports sharing an id would fail at layout.
        items(items, key = { it.id }) { item ->
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = appSurface
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelectFeedback(item) }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        AdminStatusBadge(status = item.adminStatus)
                        Spacer(modifier = Modifier.height(6.dp))
                        // The description is cut to two lines here; the detail view shows it in
                        // full.
                        Text(
                            item.description,
                            style = MaterialTheme.typography.bodyMedium,
                            color = appTextPrimary,
                            maxLines = 2
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Only the first ten characters of createdAt are shown. A string shorter
                        // than ten characters is shown whole.
                        Text(
                            item.createdAt.take(10),
                            style = MaterialTheme.typography.labelSmall,
                            color = appTextTertiary
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminStatusBadge(status: String) {
    // Any status string other than the three listed, including an empty one, gets the pending
    // label. It also uses the same tertiary colour as the ignored status.
    val (label, color) = when (status) {
        "resolved" -> "已解决" to appAccentGreen
        "reviewing" -> "处理中" to appAccentBlue
        "ignored" -> "已忽略" to appTextTertiary
        else -> "待查看" to appTextTertiary
    }
    // The padding comes after the background, so the 10% tint covers the padded area and forms a
    // pill behind the label.
    Text(
        label,
        color = color,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        modifier = Modifier
            .background(color.copy(alpha = 0.1f), shape = RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Builds the detail page: a card with the report, then either a waiting placeholder or the reply
 * count, the message bubbles and a reply box. The reply box is added only in the branch with
 * replies, so users can answer only after a thread already has at least one reply.
 */
private fun LazyListScope.feedbackDetailItems(
    feedback: BugFeedbackItem,
    replyText: String,
    onReplyTextChanged: (String) -> Unit,
    onSendReply: () -> Unit,
    uiState: RideDiaryUiState
) {
    item {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = appSurface
            ),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                AdminStatusBadge(status = feedback.adminStatus)
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    feedback.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = appTextPrimary
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "提交于 ${feedback.createdAt}",
                    style = MaterialTheme.typography.labelSmall,
                    color = appTextTertiary
                )
            }
        }
    }

    if (feedback.replies.isEmpty()) {
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = appSurface
                )
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "等待处理中，管理员将尽快回复",
                        style = MaterialTheme.typography.bodySmall,
                        color = appTextTertiary
                    )
                }
            }
        }
    } else {
        item {
            Text(
                "${feedback.replies.size} 条回复",
                fontSize = 13.sp,
                color = appTextSecondary,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }

        // Each reply is its own item with no key, so Compose tracks the bubbles by their position
        // in the list.
        for (reply in feedback.replies) {
            item {
                // Only the exact value "admin" counts as staff. Every other sender type is drawn
                // as the user's own message, aligned to the end.
                val isAdmin = reply.senderType == "admin"
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isAdmin) Arrangement.Start else Arrangement.End
                ) {
                    Column(
                        modifier = Modifier.widthIn(max = 280.dp)
                    ) {
                        // A sender name is shown only above staff bubbles, and only when one is
                        // present.
                        if (reply.senderName != null && isAdmin) {
                            Text(
                                reply.senderName,
                                fontSize = 11.sp,
                                color = appTextSecondary,
                                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
                            )
                        }
                        // The small corner sits on the sender's side, at the bottom-start for
                        // staff and the bottom-end for the user, which gives the bubble its tail.
                        Card(
                            shape = RoundedCornerShape(
                                topStart = 12.dp,
                                topEnd = 12.dp,
                                bottomStart = if (isAdmin) 4.dp else 12.dp,
                                bottomEnd = if (isAdmin) 12.dp else 4.dp
                            ),
                            colors = CardDefaults.cardColors(
                                containerColor = if (isAdmin)
                                    appAccentCyan.copy(alpha = 0.12f)
                                else
                                    appSurfaceElevated
                            )
                        ) {
                            Text(
                                reply.message,
                                modifier = Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = appTextPrimary
                            )
                        }
                        // For an ISO-8601 style string, take(16) keeps everything through the
                        // minutes. The replace call then swaps the date-time separator "T" for a
                        // space, so "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM".
                        Text(
                            reply.createdAt.take(16).replace("T", " "),
                            fontSize = 11.sp,
                            color = appTextSecondary,
                            modifier = Modifier.padding(
                                start = if (isAdmin) 4.dp else 0.dp,
                                end = if (isAdmin) 0.dp else 4.dp,
                                top = 2.dp
                            )
                        )
                    }
                }
            }
        }

        item {
            Spacer(modifier = Modifier.height(8.dp))
            // The sending state is tracked per report id, so a send pending on one thread does not
            // lock the reply box of another.
            val isSending = uiState.replySendingFeedbackIds.contains(feedback.id)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                OutlinedTextField(
                    value = replyText,
                    onValueChange = { onReplyTextChanged(it.take(500)) },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = 14.sp),
                    placeholder = {
                        Text("回复此反馈...", style = MaterialTheme.typography.bodySmall, color = appTextTertiary)
                    },
                    maxLines = 4,
                    minLines = 1,
                    enabled = !isSending
                )
                Button(
                    onClick = onSendReply,
                    modifier = Modifier.defaultMinSize(minHeight = appButtonMinHeight),
                    enabled = replyText.trim().isNotEmpty() && !isSending,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appAccentCyan
                    )
                ) {
                    // While a send is pending, the label is replaced by a spinner and the text
                    // field is disabled as well.
                    if (isSending) {
                        CircularProgressIndicator(
                            modifier = Modifier.then(Modifier.size(14.dp)),
                            strokeWidth = 2.dp,
                            color = appBackground
                        )
                    } else {
                        Text("发送", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
