/*
 * Draws the top bar of a route guide detail list as a full-width Box. A row of actions sits in the
 * Box, and a centred title is layered over that row. The row holds back, an author-only edit
 * button, and report and share actions pushed to the far end. Report only sets the caller-owned
 * dialog flag to true. Share builds a short text from the guide's title and body and passes it
 * with the guide id to the caller's callback.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appBorderSubtle
import com.elnedex.ridediary.ui.theme.appTextPrimary

internal class RouteGuideHeaderItem(
    private val onBack: () -> Unit,
    private val isAuthor: Boolean,
    private val onEdit: () -> Unit,
    private val showsReportDialog: MutableState<Boolean>,
    private val guide: RouteGuide,
    private val onShareToWechat: (String, String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The Box lets the title below be centred across the full width, whatever buttons the row
        // holds. The title is laid over the row rather than placed inside it.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                // Only authors see the edit button. Because the spacer follows it, the report and
                // share buttons stay at the right end either way.
                if (isAuthor) {
                    TextButton(onClick = onEdit) { Text("编辑") }
                }
                Spacer(modifier = Modifier.weight(1f))
                // Keyed on the state object, so the lambda is rebuilt only if the caller passes a
                // different MutableState. Showing the dialog is left to whoever reads that flag.
                val onReport: () -> Unit = remember(showsReportDialog) { { showsReportDialog.value = true } }
                IconButton(onClick = onReport) { Icon(Icons.Default.Flag, contentDescription = "举报") }
                // Keyed on both the guide and the callback, so the share text is built from the
                // current guide when tapped and is not cached across guide changes.
                val onShare: () -> Unit = remember(guide, onShareToWechat) {
                    {
                        // Share text: the title, then at most 20 characters of the body
                        val bodyPreview = guide.body.trim()
                        // Title and body are trimmed before use, so whitespace around the body
                        // does not count toward the 20-character limit.
                        val guideTitle = guide.title.trim()
                        val shareSummary = buildString {
                            append(guideTitle)
                            // A blank body adds nothing, leaving the title alone with no trailing
                            // newline.
                            if (bodyPreview.isNotEmpty()) {
                                append("\n")
                                // A trimmed body of 25 characters gives its first 20 plus an
                                // ellipsis. A body of exactly 20 characters is kept whole with no
                                // ellipsis.
                                append(if (bodyPreview.length > 20) "${bodyPreview.take(20)}…" else bodyPreview)
                            }
                        }
                        // The guide id is passed next to the summary so the caller can link the
                        // shared text back to this guide.
                        onShareToWechat(guide.id, shareSummary)
                    }
                }
                OutlinedButton(
                    onClick = onShare,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = appBackground.copy(alpha = 0.75f)),
                    border = BorderStroke(1.dp, appBorderSubtle),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text("分享至微信", color = appTextPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
            // The centred title is inset 56dp on each side and clipped to one line with an
            // ellipsis, which keeps it away from the buttons at both ends of the row.
            Text(
                text = "路线详情",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 56.dp)
                    .align(Alignment.Center),
                color = appTextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
