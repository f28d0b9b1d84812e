/*
 * Renders the report form for an enforcement point as single-choice pickers whose values live in
 * MutableState holders owned by the caller. Reading a value here and writing it in a click handler
 * go through the same shared state, which triggers recomposition. Camera type, road level and
 * direction share one pattern: a bordered clickable box shows the current label, and a flag state
 * opens a DropdownMenu anchored to it. The camera type also controls the restriction row: the row
 * appears only for "snap_point" or "checkpoint", and picking any other type clears
 * restrictionType. Nothing is saved or validated here; the caller reads the states when it
 * submits.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBorder
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * 上报执法点表单内容
 * 包括执法类型、限行类型、道路层级、方向等字段
 */
@Composable
internal fun ColumnScope.PoiReportFormContent(
    cameraTypeMenuExpanded: MutableState<Boolean>,
    cameraType: MutableState<String>,
    restrictionType: MutableState<String>,
    roadLevelMenuExpanded: MutableState<Boolean>,
    roadLevel: MutableState<String>,
    directionMenuExpanded: MutableState<Boolean>,
    direction: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        SectionTitle("执法点信息")
        Spacer(modifier = Modifier.height(8.dp))

        Text("执法类型", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(4.dp))
        // The outer Box holds both the field and its menu so that the DropdownMenu anchors to the
        // field's position.
        Box(modifier = Modifier.fillMaxWidth()) {
            // A click only sets the expanded flag to true. The menu's dismiss handler or an item
            // click sets it back to false. While the menu is open, the border switches to the
            // accent color.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (cameraTypeMenuExpanded.value) appAccentCyan else appBorder, RoundedCornerShape(4.dp))
                    .clickable { cameraTypeMenuExpanded.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the label whose key matches cameraType. If no option matches, as with
                    // an empty or unknown key, it falls back to the fixed snap-point label, so the
                    // field never appears blank.
                    Text(
                        CAMERA_TYPE_OPTIONS.find { it.first == cameraType.value }?.second ?: "抓拍点",
                        modifier = Modifier.weight(1f),
                        color = appTextPrimary,
                        fontSize = 14.sp
                    )
                    Text("▾", color = appTextSecondary, fontSize = 14.sp)
                }
            }
            DropdownMenu(
                expanded = cameraTypeMenuExpanded.value,
                onDismissRequest = { cameraTypeMenuExpanded.value = false }
            ) {
                // Each option is a pair destructured as key and label, and only the key is stored.
                // On click, any type other than snap_point or checkpoint empties restrictionType,
                // so a restriction no longer on screen is not kept. Switching between those two
                // types keeps it. The menu then closes.
                CAMERA_TYPE_OPTIONS.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { Text(label, color = if (key == cameraType.value) appAccentCyan else appTextPrimary) },
                        onClick = {
                            cameraType.value = key
                            if (key != "snap_point" && key != "checkpoint") restrictionType.value = ""
                            cameraTypeMenuExpanded.value = false
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The restriction row is shown only for the two camera types that the menu handler lets
        // keep a restriction, so the row and the clearing rule must change together.
        if (cameraType.value == "snap_point" || cameraType.value == "checkpoint") {
            Text("限行类型（必选）", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button writes its own fixed key and offers no deselect. Once one is chosen,
                // restrictionType stays on one of the two keys until a camera type change clears
                // it.
                OutlinedButton(
                    onClick = { restrictionType.value = "out_of_town_plate" },
                    modifier = Modifier.weight(1f).height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = if (restrictionType.value == "out_of_town_plate") {
                        // The selected button gets a 15% alpha tint of its color and a 1.5dp
                        // border in that same color. An unselected button uses default colors with
                        // a 1dp theme border.
                        ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFF7C3AED).copy(alpha = 0.15f))
                    } else {
                        ButtonDefaults.outlinedButtonColors()
                    },
                    border = if (restrictionType.value == "out_of_town_plate") {
                        BorderStroke(1.5.dp, Color(0xFF7C3AED))
                    } else {
                        BorderStroke(1.dp, appBorder)
                    }
                ) {
                    Text("外地车牌限行", fontSize = 12.sp, maxLines = 1)
                }
                // Uses the same selection styling as the first button, but with its own color and
                // the key "all_moto". Both buttons split the row equally through weight(1f).
                OutlinedButton(
                    onClick = { restrictionType.value = "all_moto" },
                    modifier = Modifier.weight(1f).height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = if (restrictionType.value == "all_moto") {
                        ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFFDC2626).copy(alpha = 0.15f))
                    } else {
                        ButtonDefaults.outlinedButtonColors()
                    },
                    border = if (restrictionType.value == "all_moto") {
                        BorderStroke(1.5.dp, Color(0xFFDC2626))
                    } else {
                        BorderStroke(1.dp, appBorder)
                    }
                ) {
                    Text("摩托车限行", fontSize = 12.sp, maxLines = 1)
                }
            }
        }

        // This spacer stays whether or not the restriction row is shown. Together with the next
        // 8dp spacer, it leaves 20dp above the road level label.
        Spacer(modifier = Modifier.height(12.dp))

        Spacer(modifier = Modifier.height(8.dp))
        Text("道路层级", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(4.dp))
        Box(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (roadLevelMenuExpanded.value) appAccentCyan else appBorder, RoundedCornerShape(4.dp))
                    .clickable { roadLevelMenuExpanded.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty or unknown roadLevel falls back to the ordinary-road label, as the
                    // camera type field does.
                    Text(
                        ROAD_LEVEL_OPTIONS.find { it.first == roadLevel.value }?.second ?: "普通道路",
                        modifier = Modifier.weight(1f),
                        color = appTextPrimary,
                        fontSize = 14.sp
                    )
                    Text("▾", color = appTextSecondary, fontSize = 14.sp)
                }
            }
            DropdownMenu(
                expanded = roadLevelMenuExpanded.value,
                onDismissRequest = { roadLevelMenuExpanded.value = false }
            ) {
                // Picking an option stores its key and closes the menu. Unlike camera type, road
                // level has no effect on other fields.
                ROAD_LEVEL_OPTIONS.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { Text(label, color = if (key == roadLevel.value) appAccentCyan else appTextPrimary) },
                        onClick = { roadLevel.value = key; roadLevelMenuExpanded.value = false }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Direction is labelled optional, so an empty value is a valid state for this field.
        Text("拍摄方向（选填）", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(4.dp))
        Box(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (directionMenuExpanded.value) appAccentCyan else appBorder, RoundedCornerShape(4.dp))
                    .clickable { directionMenuExpanded.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With an empty direction, the placeholder text is drawn in a dimmed secondary
                    // color at 60% alpha. A non-empty value missing from DIRECTION_OPTIONS also
                    // shows the placeholder text, but in the primary color, because the color
                    // check looks only at emptiness.
                    Text(
                        DIRECTION_OPTIONS.find { it.first == direction.value }?.second ?: "选择方向",
                        modifier = Modifier.weight(1f),
                        color = if (direction.value.isEmpty()) appTextSecondary.copy(alpha = 0.6f) else appTextPrimary,
                        fontSize = 14.sp
                    )
                    Text("▾", color = appTextSecondary, fontSize = 14.sp)
                }
            }
            DropdownMenu(
                expanded = directionMenuExpanded.value,
                onDismissRequest = { directionMenuExpanded.value = false }
            ) {
                // The menu only lists DIRECTION_OPTIONS. After a pick, direction can return to
                // empty only if that list has an empty key or the caller resets the state.
                DIRECTION_OPTIONS.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { Text(label, color = if (key == direction.value) appAccentCyan else appTextPrimary) },
                        onClick = { direction.value = key; directionMenuExpanded.value = false }
                    )
                }
            }
        }
    }
}
