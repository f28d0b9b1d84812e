/*
 * Bundles a cloud track summary with its points; annotations default to empty and enabled.
 */
package com.elnedex.ridediary.model

data class CloudTrackDetail(
    val track: CloudTrackSummary,
    val points: List<TrackPoint>,
    val annotations: List<LocalTrackAnnotation> = emptyList(),
    val annotationsEnabled: Boolean = true,
)
