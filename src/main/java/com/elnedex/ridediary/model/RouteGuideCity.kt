/*
 * Pairs a city name with its count of guides.
 */
package com.elnedex.ridediary.model

data class RouteGuideCity(val name: String, val guideCount: Int)
