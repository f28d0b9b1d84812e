/*
 * Renders ride track titles as bold 14sp primary-colored text, drawing a leading "合并" or "下载"
 * marker in the warning accent color. DiaryTrackTitleText derives the title from a LocalRideTrack
 * with buildLocalTrackDisplayTitle and picks one of three styling branches from its prefix and the
 * download flag. MergedTrackTitleText normalizes a raw merged title first, then puts the accent
 * "合并" marker at the start in both of its branches.
 */
package com.elnedex.ridediary.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.theme.appAccentWarning
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.utils.buildLocalTrackDisplayTitle
import com.elnedex.ridediary.ui.utils.normalizeMergedTrackTitle

@Composable
fun DiaryTrackTitleText(
    track: LocalRideTrack,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
) {
    val title = buildLocalTrackDisplayTitle(track)
    when {
        // The merged check comes first, so a title starting with "合并" gets the merged highlight
        // even when the track is also marked downloaded.
        title.startsWith("合并") -> {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = appAccentWarning, fontWeight = FontWeight.Bold)) {
                        append("合并")
                    }
                    // removePrefix strips only the single leading marker, so a title "合并ABC"
                    // renders as accent "合并" followed by plain-weight-span "ABC".
                    append(title.removePrefix("合并"))
                },
                modifier = modifier,
                color = appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The download marker is highlighted only when the track is flagged as downloaded; a title
        // beginning with "下载" on a non-downloaded track falls through to the plain branch.
        track.isDownloaded && title.startsWith("下载") -> {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = appAccentWarning, fontWeight = FontWeight.Bold)) {
                        append("下载")
                    }
                    append(title.removePrefix("下载"))
                },
                modifier = modifier,
                color = appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }

        else -> {
            val singleLineTitle = buildLocalTrackDisplayTitle(track)
            Text(
                text = singleLineTitle,
                modifier = modifier,
                color = appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun MergedTrackTitleText(
    title: String,
    modifier: Modifier = Modifier,
) {
    val normalizedTitle = normalizeMergedTrackTitle(title)
    // The prefix test runs on the normalized title rather than the raw argument, so normalization
    // decides which branch is taken.
    val shortMergedTitle = normalizedTitle.startsWith("合并")

    // Unlike DiaryTrackTitleText, no maxLines, overflow or lineHeight are passed, so long merged
    // titles wrap freely instead of being ellipsized.
    Text(
        text = buildAnnotatedString {
            if (shortMergedTitle) {
                withStyle(SpanStyle(color = appAccentWarning, fontWeight = FontWeight.Bold)) {
                    append("合并")
                }
                append(normalizedTitle.removePrefix("合并"))
            } else {
                // The highlighted prefix is always shown, even if the title lacks it
                withStyle(SpanStyle(color = appAccentWarning, fontWeight = FontWeight.Bold)) {
                    append("合并")
                }
                // Here the whole normalized title follows the marker, so a title "XYZ" renders as
                // accent "合并" then "XYZ".
                append(normalizedTitle)
            }
        },
        modifier = modifier,
        color = appTextPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
