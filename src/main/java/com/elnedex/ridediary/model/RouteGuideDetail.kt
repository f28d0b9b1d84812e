/*
 * Bundles a guide with its comments and track references as one value.
 */
package com.elnedex.ridediary.model

data class RouteGuideDetail(
    val guide: RouteGuide,
    val comments: List<RouteGuideComment>,
    val tracks: List<RouteGuideTrackRef>
)
