/*
 * Draws the editor's top bar: a back button on the left, a publish or save button on the right,
 * and a centered title laid over both. The button is enabled only when no route guide mutation is
 * running and every required field is non-blank. Clicking it sends the current form values, with
 * title and body trimmed, to onSave. The title text and the button label both switch on isEdit.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.ui.RideDiaryUiState
import com.elnedex.ridediary.ui.theme.appTextPrimary

@Composable
internal fun LazyItemScope.RouteGuideEditorScreenItem(
    isEdit: Boolean,
    onBack: () -> Unit,
    uiState: RideDiaryUiState,
    onSave: (String?, String, String, String, String, List<String>) -> Unit,
    initialGuide: RouteGuide?,
    titleState: MutableState<String>,
    provinceState: MutableState<String?>,
    cityState: MutableState<String?>,
    bodyState: MutableState<String>,
    selectedTrackIdsState: MutableState<List<String>>,
) {
    // The Box lets the title overlap the row instead of sharing its width, so it stays centered
    // whatever the widths of the icon and button.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            }

            // The weighted spacer takes all remaining width, which pushes the button to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))

            // Saving needs a title, province, city and body, and no request in flight.
            val canSave = !uiState.isRouteGuideMutating && titleState.value.isNotBlank() && provinceState.value?.isNotBlank() == true && cityState.value?.isNotBlank() == true && bodyState.value.isNotBlank()

            // The id argument is null when no initialGuide was given. Title and body are trimmed,
            // so "  Lake loop " is sent as "Lake loop", while province and city go through
            // unchanged. Their orEmpty fallback cannot matter here, because canSave already
            // disables the button when either is null.
            Button(
                onClick = {
                    onSave(
                        initialGuide?.id,
                        titleState.value.trim(),
                        provinceState.value.orEmpty(),
                        cityState.value.orEmpty(),
                        bodyState.value.trim(),
                        selectedTrackIdsState.value,
                    )
                },
                enabled = canSave,
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) {
                RouteGuideEditorButtonLabel(uiState, isEdit)
            }

        }

        // The 56.dp horizontal padding keeps the centered title out of the strips at each edge
        // where the icon and button sit. A long title stays on one line and ends in an ellipsis.
        Text(
            text = if (isEdit) "编辑路线" else "发布路线",
            color = appTextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 56.dp)
                .align(androidx.compose.ui.Alignment.Center),
        )
    }
}
