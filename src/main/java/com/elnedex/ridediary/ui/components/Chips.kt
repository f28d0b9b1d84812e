/*
 * Supplies small Compose building blocks for the ride diary screens: tag and toggle pills, a
 * warning notice, headings, a comment editor and a comment row. None of the composables hold
 * state. Callers own the text, toggle and reply state and receive every change through lambdas.
 * CommentRow converts a comment's ISO-8601 creation text to epoch milliseconds with a private
 * extension, then passes it to sinceText for the relative-time label. sinceText takes the current
 * time as a defaulted parameter, so it can also be called with a fixed clock.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import coil.compose.AsyncImage

import com.elnedex.ridediary.model.TrackComment
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appSurfaceAlt
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/** 标签胶囊（纯展示）。 */
@Composable
fun TagPill(tag: String) {
    // A 999.dp corner radius is larger than half the height of any pill this size, so the
    // background always draws as a fully rounded capsule.
    Text(
        text = tag,
        color = appAccentBlue,
        fontSize = 11.sp,
        modifier = Modifier
            .background(appSurfaceElevated, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** 图标开关胶囊：按开关状态切换文案、图标和图标颜色。 */
@Composable
fun IconToggleChip(
    active: Boolean,
    activeLabel: String,
    inactiveLabel: String,
    activeSymbol: ImageVector,
    inactiveSymbol: ImageVector,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit,
) {
    // clickable comes before background and padding, so the tap target is the whole padded
    // capsule. The 0.94 alpha lets a little of the content underneath show through.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable(onClick = onClick)
            .background(appSurfaceElevated.copy(alpha = 0.94f), RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // The single active flag selects the icon, its tint and the label together, so they cannot
        // disagree. contentDescription is null because the text beside the icon already carries
        // the meaning.
        Icon(
            imageVector = if (active) activeSymbol else inactiveSymbol,
            contentDescription = null,
            tint = if (active) activeColor else inactiveColor,
            modifier = Modifier.size(12.dp),
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = if (active) activeLabel else inactiveLabel,
            color = appTextPrimary,
            fontSize = 12.sp,
        )
    }
}

@Composable
fun Notice(message: String) {
    // The banner fills the available width, and its 14.dp padding sits inside the rounded
    // alternate-surface background.
    Text(
        text = message,
        color = appAccentWarning,
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurfaceAlt, RoundedCornerShape(8.dp))
            .padding(14.dp),
    )
}

@Composable
fun SectionHeader(title: String) {
    Text(text = title, color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * 通用评论输入框（待回复态 + 长度上限 200 + 提示文案）。
 */
@Composable
fun CommentEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    replyingToName: String? = null,
    onCancelReply: (() -> Unit)? = null,
) {
    // Reply mode depends only on replyingToName being non-null. To return to plain comment mode,
    // the caller has to clear it, typically from onCancelReply.
    Card(colors = CardDefaults.cardColors(containerColor = appSurface), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (replyingToName != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "回复 @${replyingToName}",
                        color = appAccentBlue,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // This cancel text is shown whenever a reply target exists. If onCancelReply
                    // is null, tapping it does nothing.
                    Text(
                        "取消",
                        color = appTextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { onCancelReply?.invoke() },
                    )
                }
            }
            // Input is cut to its first 200 characters before it reaches the caller. For example,
            // pasting 250 characters hands only the first 200 to onValueChange, so the caller's
            // state never exceeds the limit.
            OutlinedTextField(
                value = value,
                onValueChange = { onValueChange(it.take(200)) },
                placeholder = { Text("写下你的评论", fontSize = 13.sp) },
                minLines = 3,
                textStyle = TextStyle(fontSize = 13.sp),
                modifier = Modifier
                    .fillMaxWidth(),
            )
            // The button needs both the caller's enabled flag and some non-whitespace text. "   "
            // keeps it disabled, while " hi " enables it. The trim is only a check, so the caller
            // still holds the untrimmed value when onSubmit fires.
            Button(
                onClick = onSubmit,
                enabled = enabled && value.trim().isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 50.dp),
            ) {
                // The button label follows the same reply-mode test as the header above, so both
                // switch together.
                Text(if (replyingToName != null) "回复" else "评论")
            }
        }
    }
}

/**
 * 通用评论/回复行（头像 + 昵称 · 时间 + 正文；点作者、点正文回复）。
 */
@Composable
fun CommentRow(
    comment: TrackComment,
    onAuthorClick: (() -> Unit)? = null,
    onReplyClick: (() -> Unit)? = null,
    onDeleteClick: (() -> Unit)? = null,
) {
    // Layout from left to right: the avatar, then a text column weighted to take all remaining
    // width, then the optional delete action.
    Card(colors = CardDefaults.cardColors(containerColor = appSurface), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both the avatar and the name send taps to onAuthorClick. When it is null, no
            // clickable modifier is attached at all, so neither shows a ripple.
            AsyncImage(
                // Comments carry no avatar URL, so the circle stays empty.
                model = null,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .then(if (onAuthorClick != null) Modifier.clickable { onAuthorClick() } else Modifier),
            )
            // The text column is always clickable. When onReplyClick is null, a tap still shows a
            // ripple but calls nothing.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onReplyClick?.invoke() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        comment.displayName,
                        color = appTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = if (onAuthorClick != null) Modifier.clickable { onAuthorClick() } else Modifier,
                    )
                    Spacer(Modifier.width(6.dp))
                    // If createdAt does not parse, the extension yields null and sinceText shows
                    // an empty label instead of a wrong time.
                    Text(
                        sinceText(comment.createdAt.epochMillis),
                        color = appTextSecondary,
                        fontSize = 11.sp,
                    )
                }
                Text(comment.body, color = appTextPrimary, fontSize = 12.sp)
            }
            // The delete action appears only when a callback is supplied, so the caller decides
            // which rows can be deleted.
            if (onDeleteClick != null) {
                Text(
                    "删除",
                    color = appTextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.clickable { onDeleteClick() },
                )
            }
        }
    }
}

/** 顶部头图（居中标题）。 */
@Composable
fun HeroHeader() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurfaceElevated, RoundedCornerShape(12.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            Text(
                "发现路线",
                color = appTextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

// createdAt is ISO-8601 text from the server; text that does not parse gives null.
private val String.epochMillis: Long?
    get() = runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()

/** 相对时间：刚刚 / N分钟前 / N小时前 / N天前，30 天以上显示日期；时间未知时为空。 */
internal fun sinceText(epochMillis: Long?, nowMillis: Long = System.currentTimeMillis()): String {
    // An unknown time produces an empty string rather than a guessed age.
    if (epochMillis == null) return ""
    // Integer division truncates toward zero, so 119 seconds is 1 minute ("1分钟前"). A timestamp
    // slightly in the future gives zero or negative minutes and lands in the "刚刚" branch.
    val minutes = (nowMillis - epochMillis) / 60_000
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        // Whole hours are truncated: 150 minutes gives 150 / 60 = 2, shown as "2小时前".
        minutes < 24 * 60 -> "${minutes / 60}小时前"
        // 30 days is 43,200 minutes. For example, 2,000 minutes gives 2000 / 1440 = 1, shown as
        // "1天前". Anything at or beyond 43,200 minutes falls through to a yyyy-MM-dd date,
        // formatted in the device's default time zone.
        minutes < 30 * 24 * 60 -> "${minutes / (24 * 60)}天前"
        else -> DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMillis))
    }
}
