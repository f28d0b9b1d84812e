/*
 * Builds the map's bottom detail card for a point of interest, along with the label tables and
 * text helpers it uses. POIDetailCard hands any non-camera POI to NonCameraPOIDetailCard. For
 * cameras it reads the POI's typeSpecific fields once and turns restriction, road level and camera
 * type into tag chips, plus one warning line built by combinedWarning and roadTipText. The card
 * holds no state of its own: every count and status comes from the MapPOI passed in, and every
 * button only calls a callback from the caller. Updated numbers therefore appear only when the
 * caller recomposes with a new POI.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appAccentRed
import com.elnedex.ridediary.ui.theme.appBorder
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary
import com.elnedex.ridediary.ui.theme.appTextTertiary

/** Maps restriction_type values to traffic notice labels for the detail card. */
val RESTRICTION_LABELS =
    mapOf(
        "all_moto" to "所有摩托限行",
        "out_of_town_plate" to "外牌摩托限行",
    )

/** Maps camera_type values to user-friendly Chinese labels. */
val CAMERA_TYPE_LABELS =
    mapOf(
        "snap_point" to "抓拍点",
        "checkpoint" to "检查点",
        "speed_camera" to "固定测速",
        "red_light" to "不按信号灯",
        "solid_line" to "压实线",
        "other" to "其他",
    )

private val ROAD_LABELS = mapOf(
    "elevated" to "高架路段",
    "ground" to "普通道路",
    "tunnel" to "隧道路段",
    "ground_expressway" to "地面快速路",
    "highway" to "高速公路",
    "unknown" to "不确定",
)

/** Maps road_level values to labels. */
val ROAD_CHIP_LABELS =
    mapOf(
        "elevated" to "↑ 高架路段",
        "tunnel" to "↓ 隧道路段",
        "ground" to "普通道路",
        "ground_expressway" to "地面快速路",
        "highway" to "高速公路",
    )

/** Produces combined motorcycle warning from restriction_type + road_level. */
fun combinedWarning(restrictionType: String?, roadLevel: String?, cameraType: String?): String? {
    // Only the two known restriction codes produce text. Any other value, including null, is
    // treated as no restriction.
    val r = when (restrictionType) {
        "all_moto" -> "所有摩托限行"
        "out_of_town_plate" -> "外牌摩托限行"
        else -> null
    }
    // Null for a null road level and for any level outside the five handled in roadTipText,
    // including "unknown".
    val road = roadTipText(roadLevel, cameraType)
    // When both are null, no warning
    if (r == null && road == null) return null
    // The warning is built whenever a road tip exists, even with no restriction. For example,
    // restriction null, road "ground" and camera "checkpoint" give "⚠️ 请遵守交通法规骑行". Restriction
    // "all_moto", road "elevated" and camera "snap_point" give "⚠️ 所有摩托限行 · 高架有抓拍，请勿驶入限行路段".
    return buildString {
        append("⚠️ ")
        if (r != null) append(r)
        if (r != null && road != null) append(" · ")
        if (road != null) append(road)
        // Fallback: when restriction exists but no valid road level, show generic message
        if (r != null && road == null) {
            // Reached only when a restriction exists and no road tip does, so the separator always
            // follows the restriction text. For example, "out_of_town_plate" with a null road and
            // "snap_point" yields "⚠️ 外牌摩托限行 · 请勿驶入限行路段".
            append(
                when (cameraType) {
                    "snap_point" -> " · 请勿驶入限行路段"
                    else -> " · 请遵守交通法规骑行"
                },
            )
        }
    }
}

/**
 * Each of the five handled levels has a specific tip for "snap_point" cameras. Any other camera
 * type, including null, gets the shared generic reminder. Unhandled levels return null, which lets
 * combinedWarning fall back.
 */
private fun roadTipText(roadLevel: String?, cameraType: String?): String? = when (roadLevel) {
    "elevated" -> if (cameraType == "snap_point") "高架有抓拍，请勿驶入限行路段" else "请遵守交通法规骑行"
    "tunnel" -> if (cameraType == "snap_point") "隧道有抓拍，请勿驶入限行路段" else "请遵守交通法规骑行"
    "ground" -> if (cameraType == "snap_point") "此处有抓拍，请勿驶入限行路段" else "请遵守交通法规骑行"
    "highway" -> if (cameraType == "snap_point") "高速公路禁止摩托车驶入" else "请遵守交通法规骑行"
    "ground_expressway" -> if (cameraType == "snap_point") "快速路禁止摩托车驶入" else "请遵守交通法规骑行"
    else -> null
}

/** Location string "road_name · direction", or a placeholder when neither is set. */
fun formatLocation(poi: MapPOI): String = poi.typeSpecific?.run {
    // Blank parts are dropped before joining. If both are blank or null, the empty join becomes
    // null and the placeholder is used. A null typeSpecific also reaches the placeholder. For
    // example, roadName "中山路" with direction " " gives just "中山路".
    listOfNotNull(
        roadName?.takeIf { it.isNotBlank() },
        direction?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").takeIf { it.isNotBlank() }
} ?: "未知位置"

/**
 * Bottom popup card:
 * - Dispatches to NonCameraPOIDetailCard for non-camera POI types
 * - Tags row: city + type + restriction chip + road chip + X close
 * - Location layer: road_name · direction
 * - Motorcycle warning layer
 * - Stats line: verification, helpful and unhelpful counts
 * - Photo thumbnails
 * - Action buttons
 */
@Composable
fun POIDetailCard(
    poi: MapPOI,
    baseUrl: String,
    onDismiss: () -> Unit,
    onAlsoCaptured: () -> Unit,
    onReportError: () -> Unit,
    onVoteHelpful: () -> Unit,
    onVoteUnhelpful: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dispatch to NonCameraPOIDetailCard for non-camera POI types
    if (poi.poiType != "camera") {
        // The "also captured" callback is forwarded as onVerify. The two vote callbacks are not
        // passed on, so non-camera cards cannot trigger them from here.
        NonCameraPOIDetailCard(
            poi = poi,
            baseUrl = baseUrl,
            onDismiss = onDismiss,
            onVerify = onAlsoCaptured,
            onReportError = onReportError,
            modifier = modifier,
        )
        // Stops here so the camera-specific layout below is never composed for other POI types.
        return
    }

    // typeSpecific may be null. In that case every derived field below is null, which means no
    // restriction chip, no road chip and no warning.
    val ts = poi.typeSpecific
    val restrictionType = ts?.restrictionType
    val roadLevel = ts?.roadLevel

    // Computed once per composition, outside the layout. The warning text used further down stays
    // consistent with the chip values.
    val motorcycleWarning = combinedWarning(restrictionType, roadLevel, ts?.cameraType)

    // Full width with square corners, so the card sits flush along the screen edge as a bottom
    // panel.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = appSurfaceElevated,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Correction status banner (if user has pending/rejected correction for this POI)
            poi.correctionStatus?.let { correction ->
                if (correction.reviewStatus == "pending") {
                    // Any review status other than "pending" or "rejected" shows no banner.
                    CorrectionStatusBanner(text = "你已提交纠错，等待审核中", color = appAccentCyan)
                } else if (correction.reviewStatus == "rejected") {
                    // Uses the red accent so a rejected correction stands apart from the cyan
                    // pending notice.
                    CorrectionStatusBanner(text = "你的纠错未通过审核", color = appAccentRed)
                }
            }

            // 1. Tags row
            @Suppress("ktlint")
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null or blank city adds no chip, so the type chip becomes the first one in the
                // row.
                poi.city?.takeIf { it.isNotBlank() }?.let {
                    TagChip(it)
                }
                val cameraTypeVal = ts?.cameraType
                // The label falls back in order: the mapped label, then the raw camera code if it
                // has no entry, then poiType when cameraType is null. The chip always has some
                // text.
                val cameraTypeLabel = cameraTypeVal?.let { CAMERA_TYPE_LABELS[it] ?: it } ?: poi.poiType
                TagChip(cameraTypeLabel)
                if (restrictionType != null) {
                    // An unrecognized restriction code is shown as its raw value instead of being
                    // hidden.
                    TagChip(RESTRICTION_LABELS[restrictionType] ?: restrictionType)
                }
                // Only levels in ROAD_CHIP_LABELS produce a chip. A null level, or "unknown",
                // finds no entry and adds nothing.
                ROAD_CHIP_LABELS[roadLevel]?.let { TagChip(it) }
                // The weighted spacer absorbs the leftover width, which pushes the close mark to
                // the right end of the row.
                Spacer(Modifier.weight(1f))
                // clickable comes before padding, so the 4dp padding is part of the touch area
                // around the mark.
                Text(
                    text = "✕",
                    modifier = Modifier
                        .clickable { onDismiss() }
                        .padding(4.dp),
                    color = appTextSecondary,
                    fontSize = 16.sp,
                )
            }

            // 2. Location layer
            Text(
                text = formatLocation(poi),
                color = appTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )

            // 3. Motorcycle warning
            motorcycleWarning?.let { warning ->
                Text(
                    text = warning,
                    color = appAccentRed,
                    fontSize = 13.sp,
                )
            }

            // 4. Description (if provided)
            poi.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    text = desc,
                    color = appTextSecondary,
                    fontSize = 13.sp,
                )
            }

            // 6. Stats with user-submission caveat
            val vc = poi.verificationCount
            // Counts are shown as plain numbers. A zero still renders as "0人验证过" rather than
            // hiding the line.
            val verificationLabel = "$vc"
            val helpfulLabel = "${poi.helpfulCount}"
            val unhelpfulLabel = "${poi.unhelpfulCount}"
            // The line is dimmed to the tertiary color until at least one verification exists.
            Text(
                text = "\uD83D\uDC65 ${verificationLabel}人验证过，${helpfulLabel}人有用 · ${unhelpfulLabel}人没用  用户提供，仅供参考",
                color = if (vc > 0) appTextSecondary else appTextTertiary,
                fontSize = 12.sp,
            )

            // 7. Photo thumbnails
            if (poi.photos.isNotEmpty()) {
                // The spacer and thumbnails are added only when photos exist. Without photos the
                // divider follows the stats line directly.
                Spacer(Modifier.height(4.dp))
                // baseUrl is passed through so the thumbnail component can resolve the photo
                // paths.
                PoiPhotoThumbnails(photos = poi.photos, baseUrl = baseUrl)
            }

            @Suppress("ktlint")
            // 7. Divider
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(appBorder))

            // 8. Action buttons (4 buttons in one row)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 有用
                Button(
                    onClick = onVoteHelpful,
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    // The count comes from the POI passed in. Clicking only calls onVoteHelpful,
                    // so the number changes only when the caller supplies an updated POI.
                    Text("有用 ${poi.helpfulCount}", color = Color.White, fontSize = 12.sp)
                }
                // 没用
                Button(
                    onClick = onVoteUnhelpful,
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    // Same as the helpful button: the label reflects poi.unhelpfulCount as given
                    // and is not changed locally.
                    Text("没用 ${poi.unhelpfulCount}", color = Color.White, fontSize = 12.sp)
                }
                // Opens the error report through the caller's callback. The correction banner
                // above reflects the result once the caller passes back a correctionStatus.
                Button(
                    onClick = onReportError,
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Text("上报错误", color = Color.White, fontSize = 12.sp)
                }
                // Every button in the row has weight 1f, so all four share the width equally
                // regardless of label length.
                Button(
                    onClick = onAlsoCaptured,
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Text("我也拍到了", color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Tints the background with the given color at 12% alpha and draws the text in the full color, so
 * one value drives both.
 */
@Composable
fun CorrectionStatusBanner(text: String, color: Color) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.12f),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Always uses the cyan accent, at 15% alpha for the background and full strength for the text,
 * whatever the label is.
 */
@Composable
fun TagChip(label: String) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = appAccentCyan.copy(alpha = 0.15f),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = appAccentCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
