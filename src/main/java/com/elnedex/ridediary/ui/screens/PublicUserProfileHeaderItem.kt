/*
 * Draws the top bar of the public profile list as a lazy item: a back pill on the left, the page
 * title and a blank space on the right. SpaceBetween spreads the three children across the full
 * width, and they are centred vertically. The button's onBack is the only behaviour.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary

@Suppress("unused")
internal class PublicUserProfileHeaderItem(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // A 999 dp radius is larger than half of the 32 dp height, so the corners clamp to a
            // full pill. Zero vertical padding keeps the label inside that fixed height.
            OutlinedButton(onClick = onBack, modifier = Modifier.height(32.dp), shape = RoundedCornerShape(999.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = appSurfaceElevated.copy(alpha = 0.92f)), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp), content = { Text("返回") })
            Text("摩友主页", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // Gives SpaceBetween a third child, so the title sits between the button and this 56
            // dp gap instead of against the right edge.
            Spacer(modifier = Modifier.width(56.dp))
        }
    }

}
