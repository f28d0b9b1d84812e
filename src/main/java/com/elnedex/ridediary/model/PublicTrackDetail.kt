/*
 * Bundles a published track with its points, annotations and comments; renderPoints is optional
 * and both enabled flags default to false.
 */
package com.elnedex.ridediary.model

data class PublicTrackDetail(
    val track: PublishedTrack,
    val points: List<TrackPoint>,
    val renderPoints: List<TrackPoint>? = null,
    val annotations: List<PublicTrackAnnotation> = emptyList(),
    val comments: List<TrackComment>,
    val commentsEnabled: Boolean = false,
    val annotationsEnabled: Boolean = false,
)
