/*
 * Label overlay tile source for zoom 1 to 18 with 256-pixel tiles, building tile URLs through
 * tiandituTileUrl with layer cva_w and the key.
 */
package com.elnedex.ridediary.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase

/** 天地图矢量标注。 */
class TiandituLabelTileSource(private val key: String) : OnlineTileSourceBase(
    "TiandituLabel", 1, 18, 256, "",
    arrayOf("https://t0.tianditu.gov.cn/")
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        tiandituTileUrl("cva_w", key, pMapTileIndex)
}
