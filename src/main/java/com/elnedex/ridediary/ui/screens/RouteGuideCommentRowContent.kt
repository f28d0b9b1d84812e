/*
 * Renders one route-guide comment as a padded column: a header row with the author name, an
 * optional highlight label, the formatted creation date and optional reply and delete actions,
 * then an optional reply-target line and the comment body. The class holds the comment and its
 * callbacks as fields and draws them when invoked, so the caller decides which actions appear by
 * passing either null or a lambda.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.RouteGuideComment
import com.elnedex.ridediary.ui.theme.appAccentBlue
import com.elnedex.ridediary.ui.theme.appAccentGreen
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.utils.formatDate

/**
 * A null onReply or onDelete removes that action from the row instead of showing it disabled,
 * while highlight only toggles the extra green label.
 */
internal class RouteGuideCommentRowContent(
  internal val comment: RouteGuideComment,
  internal val highlight: Boolean,
  internal val onReply: (() -> Unit)?,
  internal val onDelete: (() -> Unit)?,
) {
  // Card content: header row (author, badge, date, actions), optional reply target, then the body
  @Composable
  operator fun invoke(
    scope: ColumnScope,
  ) {
    // Children stack with 6 dp between them and stay left-aligned inside 12 dp of padding.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Companion.Start) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Companion.CenterVertically) {
        // Weight 1 gives the name all leftover width, which pushes the label, date and actions to
        // the right end of the row.
        Text(text = comment.displayName, modifier = Modifier.weight(1f), color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Companion.Bold)
        if (highlight) {
          Text(text = "\u521a\u521a\u53d1\u5e03", color = appAccentGreen, fontSize = 11.sp, fontWeight = FontWeight.Companion.SemiBold)
        }
        Text(text = formatDate(comment.createdAt), color = appTextSecondary, fontSize = 12.sp)
        // Each action gets its own 8 dp spacer, so with both callbacks set the row ends with the
        // date, a gap, the reply text, a gap and the delete icon.
        if (onReply != null) {
          Spacer(modifier = Modifier.Companion.width(8.dp))
          Text(text = "\u56de\u590d", modifier = Modifier.Companion.clickable(onClick = { onReply.invoke() }), color = appAccentBlue, fontSize = 12.sp)
        }
        if (onDelete != null) {
          Spacer(modifier = Modifier.Companion.width(8.dp))
          Icon(imageVector = Icons.Rounded.Delete, contentDescription = "\u5220\u9664", modifier = Modifier.Companion.size(16.dp).clickable(onClick = {
                  onDelete.invoke()
                }), tint = appAccentRed)
        }
      }
      // This line appears only when the comment names someone it replies to; a null name skips it.
      comment.replyToDisplayName?.let { replyToDisplayName ->
        Text(text = "\u56de\u590d @$replyToDisplayName", color = appAccentBlue, fontSize = 12.sp)
      }
      // The 18 sp line height sets the spacing of wrapped lines in long comment bodies.
      Text(text = comment.body, color = appTextPrimary, fontSize = 13.sp, lineHeight = 18.sp)
    }
  }
}
