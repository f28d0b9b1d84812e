/*
 * Builds the top row of the correction dialog's lazy list: a cancel text button followed by the
 * bold title, centered vertically. The row never dismisses anything itself; it only forwards the
 * click to the caller's onDismiss callback.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appTextPrimary

@Composable
fun LazyItemScope.POICorrectionDialogHeaderItem(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The label means "Cancel". Tapping it calls onDismiss directly with no confirmation, so
        // the caller decides what happens to any input already entered.
        TextButton(onClick = onDismiss) { Text("取消", color = appTextPrimary, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(4.dp))
        // The title means "marker correction". With Arrangement.Start it sits 4 dp right of the
        // button rather than centered in the row.
        Text("标注纠错", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}
