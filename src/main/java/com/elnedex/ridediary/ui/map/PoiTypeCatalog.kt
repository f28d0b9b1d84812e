/*
 * Lists the filterable POI types with a label and colour for each key.
 */
package com.elnedex.ridediary.ui.map

import androidx.compose.ui.graphics.Color

/**
 * 各 POI 类型的 key、显示名与颜色。
 */
object PoiTypeCatalog {
    /**
     * These colours repeat POIOverlay's fill constants, with camera using the all_moto fill, so a
     * colour change has to be made in both files.
     */
    val ALL: List<PoiTypeInfo> = listOf(
        PoiTypeInfo("camera", "禁摩抓拍", Color(0xFFDC2626)),
        PoiTypeInfo("checkin_spot", "打卡点", Color(0xFF0891B2)),
        PoiTypeInfo("rest_station", "驿站", Color(0xFF059669)),
        PoiTypeInfo("repair_shop", "维修点", Color(0xFFD97706)),
        PoiTypeInfo("danger_zone", "危险路段", Color(0xFFEAB308)),
    )

    val ALL_KEYS: Set<String> = ALL.map { it.key }.toSet()
}
