/*
 * Base vector tile source for zoom 1 to 18 with 256-pixel tiles, building each tile URL through
 * tiandituTileUrl with layer vec_w and the key.
 */
package com.elnedex.ridediary.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase

/** 天地图矢量基础地图（无标注）。 */
class TiandituVecTileSource(private val key: String) : OnlineTileSourceBase(
    "TiandituVec", 1, 18, 256, "GS(2025)1508号",
    arrayOf("https://t0.tianditu.gov.cn/")
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        tiandituTileUrl("vec_w", key, pMapTileIndex)
}
