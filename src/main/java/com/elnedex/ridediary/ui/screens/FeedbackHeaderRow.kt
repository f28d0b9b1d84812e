/*
 * Draws the header row of a feedback dialog inside a lazy list item: a back button, a small gap
 * and a title. The button's action and the title both read the caller-owned selectedFeedback
 * state. A non-null value means a single feedback conversation is open, and null means the list is
 * showing. Clearing the selection from the back button therefore returns to the list and
 * recomposes the title in the same pass.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.BugFeedbackItem
import com.elnedex.ridediary.ui.theme.appTextPrimary

private class FeedbackHeaderRow(
    private val onDismiss: () -> Unit,
    private val selectedFeedback: MutableState<BugFeedbackItem?>
) {
    @Composable
    operator fun LazyItemScope.invoke() = Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back leaves the conversation detail first; only from the list does it close the dialog.
        TextButton(onClick = { if (selectedFeedback.value != null) selectedFeedback.value = null else onDismiss() }) {
        }
        Spacer(modifier = Modifier.width(4.dp))
        // The title uses the same null check as the back button, so the heading and the back
        // behavior always switch together.
        Text(
            text = if (selectedFeedback.value != null) "对话详情" else "问题与建议",
            color = appTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
