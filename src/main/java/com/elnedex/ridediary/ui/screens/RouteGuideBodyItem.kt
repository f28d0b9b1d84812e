/*
 * Edits the shared body text in a full-width, 160 dp outlined field, reading it through bodyOf and
 * writing it through setBody.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RouteGuideBodyItem(body: MutableState<String>) {
    OutlinedTextField(
        value = bodyOf(body),
        onValueChange = { input -> setBody(body, input.take(500)) },
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp),
        placeholder = {
            Text("选题沟通、近期路况、发布安排、服务者信息、损坏记录等（500 字以内）")
        },
    )
}
