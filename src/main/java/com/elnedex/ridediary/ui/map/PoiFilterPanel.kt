/*
 * Shows a floating map-layer card whose controls write straight to two shared preference holders.
 * The satellite switch writes to MapLayerPrefs, and the per-type rows plus the show-all and
 * hide-all links write to PoiFilterPrefs. The card reads the current values from those holders
 * each time it composes and keeps no local state except its scroll position. The route-annotation
 * switch is the exception: the caller supplies its checked state and its toggle, and the row
 * appears only when showAnnotationToggle is true. Closing the card is left to the caller through
 * onDismiss.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * 地图图层浮层：
 *  - 卫星地图开关
 *  - POI 类型显隐
 * 勾选项存入 PoiFilterPrefs。
 */
@Composable
fun PoiFilterPanel(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    /** 是否显示「路线标注」总开关 */
    showAnnotationToggle: Boolean = false,
    showsAnnotations: Boolean = true,
    onToggleAnnotations: () -> Unit = {},
) {
    // This Context is passed into every MapLayerPrefs and PoiFilterPrefs write below, because each
    // setter takes one as its first argument.
    val ctx = LocalContext.current
    // The set of visible type keys is read once per composition, and each checkbox tests
    // membership in it, so an empty set leaves every row unchecked.
    val visible = PoiFilterPrefs.visibleTypes.value
    // The configuration feeds the height cap. For example, a 640 dp tall screen gives a card at
    // most 616 dp high.
    val cfg = LocalConfiguration.current
    // 约束卡片最大高度，超出部分可滚动
    val maxH = (cfg.screenHeightDp - 24).dp
    // The width is fixed at 212 dp, and the height follows the content up to maxH. Past that limit
    // the inner Column scrolls instead of the card growing.
    Surface(
        modifier = modifier.width(212.dp).heightIn(max = maxH),
        shape = RoundedCornerShape(12.dp),
        color = appSurfaceElevated.copy(alpha = 0.96f),
        shadowElevation = 6.dp,
    ) {
        // Padding is applied before verticalScroll, so the inner margin stays fixed around the
        // scrolling area rather than scrolling away with the content.
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp).verticalScroll(rememberScrollState()),
        ) {
            // In the header row, the weighted Spacer pushes the close glyph to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("地图图层", color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                // This is the only dismiss control in the panel. Tapping it calls onDismiss and
                // changes no preference.
                Text(
                    "✕", color = appTextSecondary, fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp),
                )
            }

            // 底图样式
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { MapLayerPrefs.setSatellite(ctx, !MapLayerPrefs.useSatellite.value) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("卫星地图", color = appTextPrimary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // Both the row click and this switch end in setSatellite. The row negates the
                // current value, and the switch passes its new one, so the two stay in step.
                Switch(
                    checked = MapLayerPrefs.useSatellite.value,
                    onCheckedChange = { MapLayerPrefs.setSatellite(ctx, it) },
                    modifier = Modifier.size(34.dp),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = appAccentCyan,
                        checkedTrackColor = appAccentCyan.copy(alpha = 0.4f),
                        uncheckedThumbColor = appTextSecondary,
                        uncheckedTrackColor = appTextSecondary.copy(alpha = 0.2f),
                    ),
                )
            }
            // This caption states that the satellite choice is global rather than tied to this
            // map.
            Text("将应用到全部大地图", color = appTextSecondary, fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp))

            // 路线标注总开关
            if (showAnnotationToggle) {
                // This divider is drawn only when the annotation section is shown, so the card has
                // no doubled dividers when the section is hidden.
                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp),
                    color = appTextSecondary.copy(alpha = 0.15f))
                // The row click and the switch both call onToggleAnnotations without a value. The
                // caller must flip its own state and pass the new showsAnnotations back, or the
                // switch will not move.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onToggleAnnotations() }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("路线标注", color = appTextPrimary, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Switch(
                        checked = showsAnnotations,
                        onCheckedChange = { onToggleAnnotations() },
                        modifier = Modifier.size(34.dp),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = appAccentCyan,
                            checkedTrackColor = appAccentCyan.copy(alpha = 0.4f),
                            uncheckedThumbColor = appTextSecondary,
                            uncheckedTrackColor = appTextSecondary.copy(alpha = 0.2f),
                        ),
                    )
                }
                Text("显示路线上的地点标注", color = appTextSecondary, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp))
            }

            // This divider separates the layer switches from the POI type list.
            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp),
                color = appTextSecondary.copy(alpha = 0.15f))

            // 全选 / 全清
            Row(
                modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The show-all link replaces the whole visible set with PoiTypeCatalog.ALL_KEYS
                // instead of toggling keys one by one. The hide-all link next to it passes an
                // empty set, which unchecks every row.
                Text(
                    "全部显示", modifier = Modifier.clickable { PoiFilterPrefs.setVisible(ctx, PoiTypeCatalog.ALL_KEYS) }
                        .padding(vertical = 4.dp),
                    color = appAccentCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "全部隐藏", modifier = Modifier.clickable { PoiFilterPrefs.setVisible(ctx, emptySet()) }
                        .padding(vertical = 4.dp),
                    color = appTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }

            // POI 类型勾选
            for (info in PoiTypeCatalog.ALL) {
                // Each catalog entry gets one row, in catalog order. Tapping the row and tapping
                // its checkbox both call toggle with the same key.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { PoiFilterPrefs.toggle(ctx, info.key) }
                        .padding(vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 10 dp box with a 5 dp corner radius draws as a circle, filled with the
                    // type's color.
                    Box(
                        Modifier.size(10.dp).background(info.color, RoundedCornerShape(5.dp)),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(info.label, color = appTextPrimary, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    // The checked state is taken from the visible snapshot read above, not from
                    // local state, so it changes only after PoiFilterPrefs updates.
                    Checkbox(
                        checked = info.key in visible,
                        onCheckedChange = { PoiFilterPrefs.toggle(ctx, info.key) },
                        modifier = Modifier.size(34.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = appAccentCyan,
                            uncheckedColor = appTextSecondary,
                        ),
                    )
                }
            }
        }
    }
}
