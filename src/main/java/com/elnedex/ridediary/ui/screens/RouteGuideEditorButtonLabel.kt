/*
 * Chooses the editor's action-button label from two flags: whether a route guide request is
 * running and whether an existing guide is being edited.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.RideDiaryUiState

@Composable
internal fun RowScope.RouteGuideEditorButtonLabel(
    uiState: RideDiaryUiState,
    isEdit: Boolean,
) {
    // The running check comes first, so when editing during a request the label shows the saving
    // text rather than the edit label.
    Text(
        text = (
            if (uiState.isRouteGuideMutating && isEdit) "保存中..."
            else if (uiState.isRouteGuideMutating) "发布中..."
            else if (isEdit) "保存修改"
            else "发布"
        ),
        fontSize = 12.sp,
    )
}
