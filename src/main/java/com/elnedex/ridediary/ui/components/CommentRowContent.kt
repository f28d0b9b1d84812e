/*
 * Renders one comment as a padded column: a header row with the author name, formatted creation
 * date and optional action controls, then an optional reply-target line, then the body. Each
 * action control appears only when its callback is non-null, so callers decide per comment which
 * of reply, report and delete are offered. The composable keeps no state of its own and passes
 * every click straight to the supplied lambdas.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.TrackComment
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDate

/**
 * A null callback hides that control along with its spacer; for example, passing only onDelete
 * yields the name, the date, then a red delete icon.
 */
@Composable
internal fun CommentRowContent(
    comment: TrackComment,
    onReply: (() -> Unit)?,
    onReport: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) modifier gives the name all leftover width, which pushes the date and
            // any actions to the row's right edge.
            Text(
                comment.displayName,
                modifier = Modifier.weight(1f),
                color = appTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                formatDate(comment.createdAt),
                color = appTextSecondary,
                fontSize = 12.sp,
            )
            // The spacer sits inside the branch, so an absent action leaves no stray gap.
            if (onReply != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "回复",
                    modifier = Modifier.clickable(onClick = onReply),
                    color = appAccentBlue,
                    fontSize = 12.sp,
                )
            }
            if (onReport != null) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Rounded.Flag,
                    "举报",
                    modifier = Modifier.size(16.dp).clickable(onClick = onReport),
                    tint = appTextSecondary,
                )
            }
            // The delete icon is tinted red to set it apart from the neutral report icon.
            if (onDelete != null) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Rounded.Delete,
                    "删除",
                    modifier = Modifier.size(16.dp).clickable(onClick = onDelete),
                    tint = appAccentRed,
                )
            }
        }
        // This line appears only when the comment names a reply target, and shows that name after
        // an @.
        comment.replyToDisplayName?.let {
            Text("回复 @$it", color = appAccentBlue, fontSize = 12.sp)
        }
        // The body uses a fixed 18sp line height so that wrapped multi-line text stays evenly
        // spaced.
        Text(
            comment.body,
            color = appTextPrimary,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
}
