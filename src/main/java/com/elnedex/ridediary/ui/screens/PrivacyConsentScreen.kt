/*
 * Shows a full-screen consent page with a title, a policy summary, two tappable links and
 * agree/disagree buttons. The screen keeps no state of its own. Either button only invokes the
 * caller's onAgree or onDisagree, so what follows is decided by the caller. The links are built as
 * an annotated string whose tagged ranges carry URLs. A tap offset is looked up against each tag,
 * and a matching URL is opened with an ACTION_VIEW intent through the composition's Context.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * 隐私政策确认页
 *
 * 展示用户协议与隐私政策概要，政策正文以网页链接打开。
 */
@Composable
fun PrivacyConsentScreen(
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    // Read here because a CompositionLocal can only be read during composition; the click lambda
    // later uses this Context to start the viewer activity.
    val context = LocalContext.current

    // 协议文本（AnnotatedString 支持可点击部分）
    val annotatedText = buildAnnotatedString {
        append("如需了解详情，请查阅")
        // Tag "terms" marks everything appended until the next pop(); its item is the URL that the
        // click handler opens.
        pushStringAnnotation("terms", "https://www.rideapp.example/terms.html")
        withStyle(SpanStyle(color = appAccentCyan, textDecoration = TextDecoration.Underline)) {
            append("《用户协议》")
        }
        // Closes the "terms" range, so the joining text after it is not tappable; without pop()
        // the annotation would run on over all later text.
        pop()
        append("和")
        // Same pattern with tag "privacy"; onClick queries each tag by name, so these tag strings
        // must match the ones used there.
        pushStringAnnotation("privacy", "https://www.rideapp.example/privacy.html")
        withStyle(SpanStyle(color = appAccentCyan, textDecoration = TextDecoration.Underline)) {
            append("《隐私政策》")
        }
        pop()
        // Trailing punctuation lies outside both annotations, so tapping it opens nothing.
        append("。")
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = appBackground
    ) {
        // Content is centred both ways with 32dp side margins and no vertical padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 标题
            Text(
                text = "摩托路线宝",
                color = appTextPrimary,
                fontSize = 24.sp
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "记录每一次骑行，发现每一条好路线",
                color = appTextSecondary,
                fontSize = 14.sp
            )

            Spacer(Modifier.height(40.dp))

            // 协议概要
            Text(
                text = "感谢您选择摩托路线宝。我们依据相关法律法规制定了《用户协议》和《隐私政策》，" +
                        "向您说明我们将如何收集、使用、存储和保护您的个人信息。" +
                        "请您务必仔细阅读并充分理解以上文件的内容。\n\n" +
                        "若您同意上述文件，请点击\"同意并继续\"开始使用我们的服务。",
                color = appTextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Start
            )

            // Below, ClickableText passes the tapped character offset to onClick, which queries
            // each tag over the zero-width range offset..offset. A tap inside the first bracketed
            // title finds only the "terms" annotation and opens that URL. A tap on the joining
            // character between the two titles matches neither tag and does nothing.
            Spacer(Modifier.height(16.dp))

            // 可点击的协议链接
            ClickableText(
                text = annotatedText,
                style = TextStyle(
                    color = appTextSecondary,
                    fontSize = 13.sp
                ),
                onClick = { offset ->
                    annotatedText.getStringAnnotations("terms", offset, offset)
                        .firstOrNull()?.let { annotation ->
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                            )
                        }
                    annotatedText.getStringAnnotations("privacy", offset, offset)
                        .firstOrNull()?.let { annotation ->
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                            )
                        }
                }
            )

            Spacer(Modifier.height(40.dp))

            // The primary full-width button hands control straight to the caller through onAgree,
            // with no confirmation step.
            Button(
                onClick = onAgree,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("同意并继续", modifier = Modifier.padding(vertical = 4.dp))
            }

            Spacer(Modifier.height(12.dp))

            // The lower-emphasis text button only calls onDisagree; this screen does not itself
            // close or exit anything.
            TextButton(
                onClick = onDisagree
            ) {
                Text("不同意并退出")
            }
        }
    }
}
