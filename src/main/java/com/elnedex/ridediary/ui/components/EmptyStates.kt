/*
 * Renders placeholder cards for empty lists. One is a route-list card whose title and body text
 * depend on two filter flags. The other is a fixed card for when there are no local ride records.
 * Both share one look: a full-width surface with rounded corners and padding, a bold title in the
 * primary color, a 6dp gap, and a 13sp body in the secondary color.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appSurface
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

@Composable
fun EmptyState(savedOnly: Boolean, nearbyOnly: Boolean = false) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurface, RoundedCornerShape(8.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // savedOnly is checked first, so when both flags are true the saved-routes text is shown.
        // The body below follows the same order.
        val title = when {
            savedOnly -> "暂无收藏或下载路线"
            nearbyOnly -> "周边暂无符合条件的路线"
            else -> "暂无公开路线"
        }
        // With both flags false, the body explains that public routes are filtered by distance and
        // need location permission.
        val body = if (savedOnly) {
            "这里会展示你已收藏或已下载的路线。"
        } else if (nearbyOnly) {
            "检查定位权限、当前位置，或放宽周边范围后再试。"
        } else {
            "公开路线以位置距离做筛选，您需要先开启定位权限。如果开启定位后还没有显示路线，可能是APP上线不久暂时还没有符合您筛选条件的公开路线，欢迎您成为我们的探路官，记录并分享优质的骑行路线，共同打造全国摩友的免费路线库。"
        }
        Text(title, color = appTextPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = appTextSecondary, fontSize = 13.sp)
    }
}

@Composable
fun EmptyDiaryState() {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurface, RoundedCornerShape(8.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the same card layout as EmptyState, but with fixed text and no inputs.
        Text("还没有本地骑行记录", color = appTextPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("去“记录”标签页开始一段骑行，结束后会出现在这里。", color = appTextSecondary, fontSize = 13.sp)
    }
}
