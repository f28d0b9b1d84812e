/*
 * Builds the body of the feedback card as one column: a header row pairing a thin cyan accent bar
 * with the bold title 关于反馈 ("About feedback"), a 1dp-high divider, a paragraph inviting bug
 * reports and suggestions, and a text button that puts a fixed support contact id on the
 * clipboard. The ColumnScope receiver lets it be called directly inside a Card, whose content
 * lambda runs in that scope.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
internal fun ColumnScope.MineBugFeedbackDialogCardContent() {
    Column(
        modifier = Modifier.padding(0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header's 14dp top and 10dp bottom padding set the gap above the divider, and the row
        // centers the bar and the title vertically.
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 3dp by 18dp bar with 2dp rounded corners acts as the cyan accent mark to the left
            // of the title.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(18.dp)
                    .background(
                        color = appAccentCyan,
                        shape = RoundedCornerShape(2.dp)
                    )
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "关于反馈",
                color = appTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // A full-width 1dp line in the elevated surface color separates the header from the body
        // text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(color = appSurfaceElevated)
                .padding(start = 16.dp, end = 16.dp)
        )
        // The clipboard manager is read here during composition because CompositionLocal values
        // cannot be read from the non-composable onClick lambda below.
        val manager = LocalClipboardManager.current
        Text(
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            text = "摩托路线宝APP上线不久，功能还在丰富和完善中。如果您遇到APP使用问题或有功能改进建议，欢迎告诉我们。您的每一条反馈都能帮助我们做得更好。如果文字描述不够直观，可以添加客服微信把截图或录屏发一下给我们，方便更快定位问题。非常感谢！",
            color = appTextSecondary,
            fontSize = 13.sp
        )
        // The button label comes from copyWeChatButtonContent, and the 10dp start padding plus 6dp
        // horizontal content padding makes 16dp, lining the label up with the paragraph's 16dp
        // inset.
        TextButton(
            // Copies the support WeChat id to the clipboard
            onClick = { manager.setText(AnnotatedString("support-contact-demo")) },
            modifier = Modifier.padding(start = 10.dp, bottom = 6.dp),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            content = copyWeChatButtonContent,
        )
    }
}
