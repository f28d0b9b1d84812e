/*
 * Pairs a province name with its list of route guide cities as one immutable value.
 */
package com.elnedex.ridediary.model

data class RouteGuideRegion(
    val province: String,
    val cities: List<RouteGuideCity>
)
