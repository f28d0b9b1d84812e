/*
 * Draws a header row for a lazy list: an icon-only back button that calls onDismiss when tapped,
 * then a bold 18 sp title. Both are centred vertically and packed at the start, 4 dp apart, with 4
 * dp of padding above and below the row.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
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
fun LazyItemScope.VerifyCameraRowItem(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // This button only passes the tap on to onDismiss, so what dismissing does is decided
        // entirely by the caller.
        TextButton(
            onClick = onDismiss,
            content = {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    tint = appTextPrimary
                )
            }
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "验证此摄像头",
            color = appTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
