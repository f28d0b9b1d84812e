/*
 * Shows a tappable card in a lazy list that explains which settings background ride recording
 * relies on. Tapping sets selectedSettingsPage to SettingsPage.RecordPermissionGuide. The caller
 * owns that nullable state and decides which settings page to show from it.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.theme.appSurface

@Composable
internal fun LazyItemScope.MineScreenPermissionGuide(
    selectedSettingsPage: MutableState<SettingsPage?>,
) {
    // The clickable modifier wraps the whole card, so a tap on the title, the body or the padding
    // opens the guide page. The 12 dp corners and appSurface color match the other cards on this
    // screen.
    Card(
        modifier = Modifier
            .clickable(onClick = { selectedSettingsPage.value = SettingsPage.RecordPermissionGuide }),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        content = {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("记录保留保障", fontWeight = FontWeight.SemiBold)
                // The body asks the user to grant precise location, background location and a
                // persistent notification. On some systems it also asks them to allow battery
                // optimization before riding. The reason given is that a long session can
                // otherwise end in the system cutting off GPS collection and losing distance or
                // altitude data.
                Text(
                    text = "后台持续记录通常需要精确定位、后台定位和常驻通知权限；华为 HarmonyOS 还可能需要允许电池优化。建议在骑行开始前完成设置，避免手机长时间使用后因系统策略中断 GPS 采集，导致缺少位移或高度数据。",
                    color = appTextSecondary,
                )
            }
        },
    )
}
