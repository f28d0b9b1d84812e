/*
 * Bundles a published track with its points; annotations default to empty yet enabled.
 */
package com.elnedex.ridediary.model

data class DownloadedPublishedTrack(
    val track: PublishedTrack,
    val points: List<TrackPoint>,
    val annotations: List<LocalTrackAnnotation> = emptyList(),
    val downloadedAt: String,
    val annotationsEnabled: Boolean = true,
)
