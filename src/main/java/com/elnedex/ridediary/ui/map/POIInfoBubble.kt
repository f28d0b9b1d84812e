/*
 * Renders a map point of interest as an elevated card. The card holds a row of header chips with a
 * close glyph, the location name, an optional red warning, an optional description and photo
 * thumbnails, a verification summary, and action buttons. Data flows one way: values from the
 * MapPOI and its typeSpecific details become text, and most label lookups fall back to the raw
 * codes. User actions leave only through the callback parameters. Layout branches on whether
 * poiType equals "camera": cameras get helpful and unhelpful vote buttons, and every other type
 * gets a single button wired to onVerify.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

// ─── Full POI Info Panel ────────────────────────────────────────────────────────

/**
 * Card-style panel showing full POI information.
 */
@Composable
fun POIInfoBubble(
    poi: MapPOI,
    baseUrl: String,
    onDismiss: () -> Unit,
    onVoteHelpful: () -> Unit,
    onVoteUnhelpful: () -> Unit,
    onVerify: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // typeSpecific may be null, and every field below is read through it with ?., so a POI without
    // type-specific details yields null restriction, road level and camera type instead of
    // failing.
    val info = poi.typeSpecific
    val restrictionType = info?.restrictionType
    val roadLevel = info?.roadLevel
    // The warning is computed once from these three fields, and a null result hides the red
    // warning text further down.
    val warning = combinedWarning(
        restrictionType = restrictionType,
        roadLevel = roadLevel,
        cameraType = info?.cameraType,
    )
    val locationLabel = formatLocation(poi)

    // The elevated surface colour is drawn at 94% alpha, and the card always fills the width given
    // by the caller's modifier.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = appSurfaceElevated.copy(alpha = 0.94f),
        shadowElevation = 4.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row: chips + close button
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The city chip appears only when the city is non-null and not blank, so an empty
                // or whitespace-only city adds no chip.
                poi.city?.takeIf { it.isNotBlank() }?.let { TagChip(it) }
                // The category chip is always shown, and its text is the first non-null of four
                // values: the camera-type label, the POI-type label, the raw camera type, then the
                // raw poiType. For example, a POI whose cameraType has no label but whose poiType
                // has one shows the POI-type label.
                val category = CAMERA_TYPE_LABELS[info?.cameraType]
                    ?: POI_TYPE_LABELS[poi.poiType]
                    ?: info?.cameraType
                    ?: poi.poiType
                TagChip(category)
                // A restriction chip appears whenever restrictionType is non-null, and it shows
                // the raw code when the code has no label.
                restrictionType?.let { rt ->
                    TagChip(RESTRICTION_LABELS[rt] ?: rt)
                }
                // Unlike the restriction chip, the road chip appears only when roadLevel has a
                // label entry, so unmapped or null levels add nothing.
                ROAD_CHIP_LABELS[roadLevel]?.let { TagChip(it) }
                // The weighted spacer takes the row's leftover width and pushes the close glyph to
                // the end.
                Spacer(Modifier.weight(1f))
                // clickable is applied before padding, so the 4dp padding counts as part of the
                // tap area for onDismiss.
                Text(
                    "✕",
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(4.dp),
                    color = appTextSecondary,
                    fontSize = 15.sp,
                )
            }

            // Location name
            Text(
                locationLabel,
                color = appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 4.dp),
            )

            // Warnings
            warning?.let {
                Text(
                    it,
                    color = appAccentRed,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // User description
            poi.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    desc,
                    color = appTextSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // Photos
            if (poi.photos.isNotEmpty()) {
                // Thumbnails render only for a non-empty photo list, and baseUrl is passed through
                // unchanged.
                PoiPhotoThumbnails(
                    photos = poi.photos,
                    baseUrl = baseUrl,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // Verification count
            val verifyCount = poi.verificationCount
            // isCamera needs an exact string match on "camera", and it decides both the summary
            // wording and which buttons appear.
            val isCamera = poi.poiType == "camera"
            val verifyLabel = if (isCamera) "验证过" else "来过"
            // Camera summaries add vote counts. For example, verificationCount 3, helpfulCount 2
            // and unhelpfulCount 1 give "👥 3人验证过，2人有用 · 1人没用" before the disclaimer. Other types
            // show only the count with 来过.
            val verifyText = if (isCamera) {
                "👥 ${verifyCount}人$verifyLabel，${poi.helpfulCount}人有用 · ${poi.unhelpfulCount}人没用  用户提供，仅供参考"
            } else {
                "👥 ${verifyCount}人$verifyLabel  用户提供，仅供参考"
            }
            Text(
                verifyText,
                color = appTextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp),
            )

            // Actions for camera POIs (有用/没用投票)
            if (isCamera) {
                // Both vote buttons use weight(1f), so they split the full row width equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onVoteHelpful,
                        modifier = Modifier
                            .weight(1f)
                            .height(30.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    ) {
                        // The counts in the labels come from poi, so they change only when the
                        // caller recomposes with an updated MapPOI.
                        Text(
                            "有用 ${poi.helpfulCount}",
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                    Button(
                        onClick = onVoteUnhelpful,
                        modifier = Modifier
                            .weight(1f)
                            .height(30.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    ) {
                        Text(
                            "没用 ${poi.unhelpfulCount}",
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                }
            } else {
                // Actions for non-camera POIs
                Button(
                    onClick = onVerify,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(30.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    // Only non-camera POIs get this full-width button, and it is the only control
                    // that invokes onVerify.
                    Text("我来过", color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}
