/*
 * Base imagery tile source for zoom 1 to 18 with 256-pixel tiles, building each tile URL through
 * tiandituTileUrl with layer img_w and the key.
 */
package com.elnedex.ridediary.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase

/** 天地图卫星影像（无标注）。 */
class TiandituImgTileSource(private val key: String) : OnlineTileSourceBase(
    "TiandituImg", 1, 18, 256, "GS(2025)1508号",
    arrayOf("https://t0.tianditu.gov.cn/")
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        tiandituTileUrl("img_w", key, pMapTileIndex)
}
