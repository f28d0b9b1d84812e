/*
 * Renders a full-width detail card for one map point of interest from a MapPOI, using
 * POI_TYPE_LABELS to turn the POI's type code into a display tag. The composable works out its
 * labels first, then lays out a single column: an optional correction-review banner, a header row
 * with region, type tag and dismiss control, an optional address and description, a visit-count
 * line, optional photo thumbnails, a divider and two action buttons. It keeps no state of its own.
 * Dismiss, verify and report-error taps go back to the caller through the callbacks, and baseUrl
 * is only passed on to the thumbnail row.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/**
 * Lookup from poiType codes to display tags; a code with no entry here is shown as the raw code
 * instead.
 */
val POI_TYPE_LABELS = mapOf(
    "camera" to "禁摩点",
    "checkin_spot" to "打卡点",
    "rest_station" to "驿站",
    "repair_shop" to "维修点",
    "danger_zone" to "危险路段",
)

@Composable
fun NonCameraPOIDetailCard(
    poi: MapPOI,
    baseUrl: String,
    onDismiss: () -> Unit,
    onVerify: () -> Unit,
    onReportError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Example: a poiType of "fuel" has no key in the table, so the tag reads "fuel".
    val typeLabel = POI_TYPE_LABELS[poi.poiType] ?: poi.poiType
    // Nulls are dropped before blanks, so a city of "A" with a null district gives "A", and both
    // missing gives an empty string, which hides the region text in the header.
    val regionLabel = listOfNotNull(poi.city, poi.district).filter { it.isNotBlank() }.joinToString(" · ")
    // Blank road names count as absent, so the bold address line is skipped rather than drawn
    // empty.
    val address = poi.typeSpecific?.roadName?.takeIf { it.isNotBlank() }
    val description = poi.description?.takeIf { it.isNotBlank() }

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
            val correctionStatus = poi.correctionStatus
            // Only the "pending" and "rejected" review states show a banner; a null
            // correctionStatus or any other state shows nothing.
            if (correctionStatus?.reviewStatus == "pending") {
                CorrectionStatusBanner(text = "你已提交纠错，等待审核中", color = appAccentCyan)
            } else if (correctionStatus?.reviewStatus == "rejected") {
                CorrectionStatusBanner(text = "你的纠错未通过审核", color = appAccentRed)
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (regionLabel.isNotBlank()) {
                    Text(
                        text = regionLabel,
                        color = appTextSecondary,
                        fontSize = 13.sp,
                    )
                }
                TagChip(label = typeLabel)
                // The weighted spacer takes the leftover width and pushes the dismiss glyph to the
                // end of the row.
                Spacer(Modifier.weight(1f))
                // Because clickable comes before padding in the chain, the 4dp padding is inside
                // the tap target, which makes it larger than the glyph.
                Text(
                    text = "\u2715",
                    color = appTextSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(4.dp),
                )
            }

            if (address != null) {
                Text(
                    text = address,
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            if (description != null) {
                Text(
                    text = description,
                    color = appTextSecondary,
                    fontSize = 13.sp,
                )
            }

            // A count of zero is still printed, but in the dimmer tertiary color.
            val verificationCount = poi.verificationCount
            Text(
                text = "\uD83D\uDC65 ${verificationCount}人来过  用户提供，仅供参考",
                color = if (verificationCount > 0) appTextSecondary else appTextTertiary,
                fontSize = 12.sp,
            )

            // The extra 4dp spacer adds to the column's 6dp spacing and is only emitted together
            // with the thumbnails.
            if (poi.photos.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                PoiPhotoThumbnails(photos = poi.photos, baseUrl = baseUrl)
            }

            // A 1dp full-width box filled with the border color serves as the divider above the
            // buttons.
            Box(Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(appBorder))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons have weight 1f, so they split the row's width equally, and they
                // share the same height, shape, color and padding.
                Button(
                    onClick = onVerify,
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                        Text("\uD83D\uDCCD 我来过", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Button(
                    onClick = onReportError,
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                        Text("\uD83D\uDCDD 纠错", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
