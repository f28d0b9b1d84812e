/*
 * Renders a settings card that tells the user which two system settings keep ride recording alive
 * in the background and opens this app's system details page in one tap. The only state is the
 * Context read during composition, which the button's click handler uses later. The layout is
 * static text plus one button inside a padded column, so nothing needs to be called in a set
 * order. The steps name the battery policy to set to unrestricted and the location permission to
 * set to always allow.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Card content for a lazy list item. The LazyItemScope receiver only limits where it can be called
 * from.
 */
internal object MineSystemPermissionCard {
    /**
     * システム権限設定カード。ボタンでアプリ詳細設定画面を開く。
     */
    @Composable
    fun LazyItemScope.Content() {
        // Read during composition because onClick runs outside it and cannot read composition
        // locals. The captured context starts the settings activity.
        val context = LocalContext.current
        // Same 12dp corners and surface colour as the other settings cards. No modifier is passed,
        // so the width comes from the caller's list item.
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
        ) {
            // The padding and the 8dp gaps sit on the inner column, so every text and the button
            // below are spaced evenly inside the card.
            Column(
                modifier = Modifier
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This heading is the largest, boldest line. The numbered steps use a smaller
                // semibold style and their explanations the secondary colour, which gives three
                // levels of emphasis.
                Text(
                    "系统权限设置",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = appTextPrimary,
                )
                // This intro says both settings are required. With basic permissions alone,
                // recording tends to stop after the screen locks or the app goes to the
                // background, especially while a navigation app is running.
                Text(
                    "部分机型仅开基础权限日常使用可能正常，但锁屏或切后台后（尤其同时运行导航软件时）记录大概率中断，两项设置缺一不可。请点击下方按钮打开应用详情页手动完成：",
                    fontSize = 12.sp,
                    color = appTextSecondary,
                )
                // Battery policy comes first on purpose: the text below says changing location
                // alone has no effect while battery is restricted.
                Text(
                    "① 电池/省电策略 → 设为「不限制」",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = appTextPrimary,
                )
                // Explains that the power saver freezes the app once the screen locks. It also
                // says the location step below has no effect until this one is changed.
                Text(
                    "最关键。系统省电模式会在锁屏后冻结 App，是所有手机后台记录中断的头号原因。此项不改，定位权限改了也无效。",
                    fontSize = 12.sp,
                    color = appTextSecondary,
                )
                // Step two asks for the location permission to be set to always allow.
                Text(
                    "② 权限/定位 → 设为「始终允许」",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = appTextPrimary,
                )
                // Explains why allowing location only while the app is in use is not enough:
                // recording is likely to stop once the app is in the background or the screen is
                // locked.
                Text(
                    "保证 App 在后台时能获取定位数据。仅「使用时允许」在锁屏或切后台运行时很大概率会被中断或停止记录。",
                    fontSize = 12.sp,
                    color = appTextSecondary,
                )
                // The package: URI with this app's own package name opens its details page instead
                // of a general settings list. Both the battery and location settings above are
                // reached from that page, so one button serves both steps.
                Button(
                    onClick = {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:${context.packageName}")
                        context.startActivity(intent)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 44.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appAccentCyan,
                        contentColor = Color.White,
                    ),
                ) { Text("打开应用详情页") }
                // Shown in the warning colour because menu paths differ between manufacturers. It
                // sends users to the brand-specific guidance further down.
                Text(
                    "提示：不同手机的系统设置页面布局不同，若找不到上述选项，请参考下方「品牌专属指导」。",
                    fontSize = 12.sp,
                    color = appAccentWarning,
                )
            }
        }
    }
}
